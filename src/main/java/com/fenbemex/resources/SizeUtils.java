/*
 * Holds pixel sizes read once from dimension resources, derived spacings and aliases, dp, sp and
 * px conversions, and size formatting in binary units (1024-based). Every constant is set when the
 * class first loads, and the conversion methods read the current display metrics on each call.
 */
package com.fenbemex.resources;

import android.util.TypedValue;

import app.util.CommonUtils;
import com.fenbemex.test.R;

public final class SizeUtils {

    /**
     * These initializers run at class load, so CommonUtils.appContext must already be set when any
     * member of this class is first used.
     */
    public static final int size1 = CommonUtils.appContext.getResources().getDimensionPixelSize(
            R.dimen.size_1);
    public static final int size2 = CommonUtils.appContext.getResources().getDimensionPixelSize(
            R.dimen.size_2);
    public static final int size3 = CommonUtils.appContext.getResources().getDimensionPixelSize(
            R.dimen.size_3);
    public static final int size4 = CommonUtils.appContext.getResources().getDimensionPixelSize(
            R.dimen.size_4);
    public static final int size5 = CommonUtils.appContext.getResources().getDimensionPixelSize(
            R.dimen.size_5);
    public static final int size10 = CommonUtils.appContext.getResources().getDimensionPixelSize(
            R.dimen.size_10);
    public static final int secondaryTextSize = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.secondary_text_size);
    public static final int mediumTextSize = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.medium_text_size);
    public static final int primaryTextSize = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.primary_text_size);
    public static final int titleTextSize = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.title_text_size);
    public static final int dateTextSize = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.date_text_size);
    public static final int subtitleSize = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.subtitle_size);
    public static final int size45 = CommonUtils.appContext.getResources().getDimensionPixelSize(
            R.dimen.size_45);
    public static final int barHeightTab = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.bar_height_tab);
    public static final int toggleWidth = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.toggle_width);
    public static final int navMinWidth = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.nav_min_width);
    /**
     * This is a derived width of 17 times the primary text size; for example, 14 px text gives 238
     * px.
     */
    public static final int primaryTextWidth = primaryTextSize * 17;
    public static final int barButtonWidth = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.bar_button_width);
    public static final int barHeightTool = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.bar_height_tool);
    public static final int minGridWidth = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.min_grid_width);
    public static final int minListWidth = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.min_list_width);
    public static final int minDialogWidth = CommonUtils.appContext.getResources()
            .getDimensionPixelSize(R.dimen.min_dialog_width);
    /**
     * This is the sum of three spacings; for example, 10 + 5 + 3 gives 18 px.
     */
    public static final int paddingTotal = (size10 + size5) + size3;
    // Spacings of the file list cells (ListItemView).
    public static final int smallSpacing = size2;
    public static final int inset = size3;
    public static final int spacing = size5;
    public static final int largeSpacing = size10;
    public static final int badgeSize = size10;
    // Extra-large thumbnail cells use textSize / (marginDivisor / 2) as their margin.
    public static final int marginDivisor = 8;
    // The viewers' names for the sizes above.
    public static final int barHeight = barHeightTool;
    public static final int buttonWidth = barButtonWidth;
    public static final int defaultFontSize = primaryTextSize;
    public static final int smallTextSize = secondaryTextSize;
    public static final int textPadding = spacing;
    public static final int dip = size1;

    /**
     * The result is rounded up, so a density of 1.5 and 3 dp gives 4.5, which becomes 5 px.
     */
    public static int dpToPx(float dp) {
        return (int) Math.ceil((double) (CommonUtils.appContext.getResources().getDisplayMetrics().density
                * dp));
    }

    /**
     * The result is also rounded up; for example, 10 px at a density of 1.5 is 6.67, which becomes
     * 7 dp.
     */
    public static int pxToDp(int px) {
        return (int) Math.ceil((double) (((float) px) / CommonUtils.appContext.getResources()
                .getDisplayMetrics().density));
    }

    /**
     * This divides by scaledDensity, so the user's font scale is applied; for example, 30 px at a
     * scaled density of 2.0 gives 15.
     */
    public static int pxToSp(int px) {
        return (int) Math.ceil((double) (((float) px) / CommonUtils.appContext.getResources()
                .getDisplayMetrics().scaledDensity));
    }

    /**
     * The thresholds are 2^40, 2^30, 2^20 and 2^10 bytes, checked from largest to smallest; for
     * example, 5000 is below 2^20 but at least 1024, so it takes unit one. Negative sizes get the
     * byte unit.
     */
    public static String getSizeUnit(long size) {
        if (size >= 1099511627776L) {
            return ResourceHelper.getUnitFour();
        }
        if (size >= 1073741824) {
            return ResourceHelper.getUnitThree();
        }
        if (size >= 1048576) {
            return ResourceHelper.getUnitTwo();
        }
        if (size >= 1024) {
            return ResourceHelper.getUnitOne();
        }
        return ResourceHelper.getByteUnit();
    }

    /**
     * Sizes under 1024 come back as the exact byte count only. Larger sizes are formatted with
     * precision, and the exact byte count is added in parentheses when unit is true.
     */
    public static String formatSizeWithBytes(long size, boolean unit) {
        StringBuilder sb = new StringBuilder(ResourceHelper.formatNumberLong(size));
        sb.append(" ").append(ResourceHelper.getByteUnit());
        String b = sb.toString();
        if (size >= 1024) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(formatSizeWithPrecision(size, true));
            sb2.append(unit ? " (" + b + ")" : "");
            return sb2.toString();
        }
        return b;
    }

    /**
     * Unlike dpToPx, this keeps the fractional float from applyDimension.
     */
    public static float dipToPx(float dipValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, CommonUtils.appContext
                .getResources().getDisplayMetrics());
    }

    /**
     * This always uses two decimals for values that are not whole.
     */
    public static String formatSize(long size) {
        return formatSizeWithPrecision(size, true);
    }

    /**
     * The value is divided by the largest unit it reaches. A whole result is printed with no
     * decimals, and any other result with two decimals (or one when useDecimal is false). For
     * example, 1536 gives 1.5, which prints as "1.50" plus unit one, while 2048 gives 2.0, which
     * prints as "2". Numbers are formatted with ResourceHelper.currentLocale.
     */
    public static String formatSizeWithPrecision(long size, boolean useDecimal) {
        String format;
        if (size >= 1099511627776L) {
            // The float constant is 2^40. Float precision means very large sizes can be slightly
            // off.
            float resultf = ((float) size) / 1.0995116E12f;
            StringBuilder sb = new StringBuilder();
            // Casting to int and comparing checks whether the quotient is whole, which decides
            // whether any decimals are printed.
            sb.append(resultf == ((float) ((int) resultf)) ? "%.0f" : useDecimal ? "%.2f" : "%.1f");
            sb.append(" ").append(ResourceHelper.getUnitFour());
            format = sb.toString();
            return String.format(ResourceHelper.currentLocale, format, Float.valueOf(resultf));
        } else if (size >= 1073741824) {
            float resultf = ((float) size) / 1.0737418E9f;
            StringBuilder sb2 = new StringBuilder();
            sb2.append(resultf == ((float) ((int) resultf)) ? "%.0f" : useDecimal ? "%.2f" : "%.1f");
            sb2.append(" ").append(ResourceHelper.getUnitThree());
            format = sb2.toString();
            return String.format(ResourceHelper.currentLocale, format, Float.valueOf(resultf));
        } else if (size >= 1048576) {
            float resultf = ((float) size) / 1048576f;
            StringBuilder sb3 = new StringBuilder();
            sb3.append(resultf == ((float) ((int) resultf)) ? "%.0f" : useDecimal ? "%.2f" : "%.1f");
            sb3.append(" ").append(ResourceHelper.getUnitTwo());
            format = sb3.toString();
            return String.format(ResourceHelper.currentLocale, format, Float.valueOf(resultf));
        } else if (size >= 1024) {
            float k = ((float) size) / 1024.0f;
            StringBuilder sb4 = new StringBuilder();
            sb4.append(k == ((float) ((int) k)) ? "%.0f" : useDecimal ? "%.2f" : "%.1f");
            sb4.append(" ").append(ResourceHelper.getUnitOne());
            format = sb4.toString();
            return String.format(ResourceHelper.currentLocale, format, Float.valueOf(k));
        } else {
            // Values under 1024 are printed as a plain integer count of bytes.
            format = "%d " + ResourceHelper.getByteUnit();
            return String.format(ResourceHelper.currentLocale, format, Long.valueOf(size));
        }
    }

    /**
     * The cast truncates rather than rounds, so 10.7 px becomes 10.
     */
    public static int spToPx(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, CommonUtils.appContext
                .getResources().getDisplayMetrics());
    }

}
