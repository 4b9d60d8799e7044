/*
 * Serves the app's user-facing text and formatting for the chosen language. Strings, string arrays
 * and plurals come from XML files under the "locales" folder in the app's files directory, found
 * by resource entry name, and fall back to the packaged Android resources when no entry matches.
 * changeLocale and applyLocale set currentLocale and the isRtl and isPersian flags and clear the
 * caches; each cache is rebuilt on its first later use. Dates, times, durations, item counts and
 * digits are formatted through static format objects that all callers share. It also lists and
 * deletes the installed language folders.
 */
package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HijriDate;
import app.util.PathUtils;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.test.R;

import plurals.PluralFormatter;
import plurals.PluralRules;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ResourceHelper {

    /**
     * Read only by formatDateWithPattern, so that its output does not depend on the device time
     * zone.
     */
    public final static TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * Captured when the class loads, before applyLocale calls Locale.setDefault, so it keeps the
     * device's original locale. getFormatLocale uses it while the UI language is English.
     */
    public final static Locale systemLocale = Locale.getDefault();
    /**
     * English means lookups go straight to the packaged resources. changeLocale sets this to null
     * and applyLocale assigns it again right after.
     */
    public static Locale currentLocale = Locale.ENGLISH;
    /**
     * Set only by applyLocale from the language code of currentLocale. isPersian switches many
     * formatters to HijriDate output and to fixed replacement text.
     */
    public static boolean isRtl, isPersian;
    /**
     * Built by loadPlurals for currentLocale. getPluralString uses it to pick the plural category
     * for counts that are not served by a "zero" or "one" item.
     */
    private static PluralRules pluralRules;
    /**
     * Filled lazily and cleared by changeLocale. monthNames is indexed by Calendar.MONTH or by
     * Hijri month minus one, dayNames by DAY_OF_WEEK minus one, and unitNames by positions 1
     * through 7.
     */
    private static String[] monthNames, dayNames, unitNames;
    /**
     * Cached result of getDirSign, cleared by changeLocale.
     */
    private static String dirSign;
    /**
     * The format objects below are created lazily for the locale that is current at that moment,
     * so changeLocale nulls each one to force a rebuild.
     */
    private static SimpleDateFormat hourMinSecFormat;
    private static SimpleDateFormat defaultDateTimeFormat;
    private static NumberFormat numberFormat;
    private static DateFormat timeFormat, dateFormat, dateTimeFormat;
    /**
     * Overwritten on every formatShortDate call.
     */
    private static Calendar calendar;
    /**
     * English plural fallback used by getQuantityString. getResFormatter replaces it when it is
     * asked for a different Locale instance.
     */
    private static PluralFormatter resFormatter;
    /**
     * Each flag is true only while its loader runs, so a re-entrant call returns at once. Each
     * loader clears its own flag in its finally block.
     */
    private static boolean stringsLoaded, arraysLoaded, pluralsLoaded;
    /**
     * For these caches, null means not loaded yet. applyLocale nulls them. Keys are resource entry
     * names; plural values map a quantity word such as "one" or "other" to its text.
     */
    private static ConcurrentHashMap<String, Map<String, String>> pluralsCache;
    private static ConcurrentHashMap<String, String[]> arraysCache;
    private static ConcurrentHashMap<String, String> stringsCache;

    public static ListItem createLanguageItem(FileInfo file, Drawable ic,
            boolean def) {
        // A folder named "values-de-rDE" yields the tag "de-rDE", which parseLocale turns into
        // Locale("de", "DE").
        String tag = file.getName().replace("values-", "");
        Locale locale = parseLocale(tag);
        // English is excluded because getLanguageItems adds its own English entry.
        if (locale == null || locale.equals(Locale.ENGLISH)) {
            return null;
        }
        // names[0] is the language's name in that language and names[1] its English name; the
        // subtitle adds the tag in parentheses. The payload carries the default flag, the tag and
        // the folder for the caller.
        String[] names = getDisplayNames(locale);
        return new ListItem(file.hashCode(), ic, names[0], names[1] + " (" + tag
                + ")", new Object[] {
                def, tag, file
        });
    }

    /**
     * Operation codes 1 to 11 map to a verb. getCompletedMessage and getProgressMessage use the
     * same numbering, so one code drives all three. Any other code yields an empty string.
     */
    public static String getActionName(int op) {
        // @formatter:off
        switch (op) {
        case 1:
            return getText(R.string.copy);
        case 2:
            return getText(R.string.move);
        case 3:
            return getText(R.string.delete);
        case 4:
            return getText(R.string.rename);
        case 5:
            return getText(R.string.extract);
        case 6:
            return getText(R.string.archive);
        case 7:
            return getText(R.string.encrypt);
        case 8:
            return getText(R.string.decrypt);
        case 9:
            return getText(R.string.backup);
        case 10:
            return getText(R.string.restore);
        case 11:
            return getText(R.string.convert);
        }
        // @formatter:on
        return "";
    }

    /**
     * val fills the placeholder of the chosen format string through getString2; codes outside 1 to
     * 11 give an empty string.
     */
    public static String getCompletedMessage(int op, String val) {
        // @formatter:off
        switch (op) {
        case 1:
            return getString2(R.string.copied_x_files, val);
        case 2:
            return getString2(R.string.moved_x_files, val);
        case 3:
            return getString2(R.string.deleted_x_files, val);
        case 4:
            return getString2(R.string.renamed_x_files, val);
        case 5:
            return getString2(R.string.extracted_x_files, val);
        case 6:
            return getString2(R.string.archived_x_files, val);
        case 7:
            return getString2(R.string.encrypted_x_files, val);
        case 8:
            return getString2(R.string.decrypted_x_files, val);
        case 9:
            return getString2(R.string.backed_up_x_files, val);
        case 10:
            return getString2(R.string.restored_x_files, val);
        case 11:
            return getString2(R.string.converted_x_files, val);
        }
        // @formatter:on
        return "";
    }

    /**
     * Same code table as getCompletedMessage, using the ongoing-action wording.
     */
    public static String getProgressMessage(int op, String val) {
        // @formatter:off
        switch (op) {
        case 1:
            return getString2(R.string.copying_x_files, val);
        case 2:
            return getString2(R.string.moving_x_files, val);
        case 3:
            return getString2(R.string.deleting_x_files, val);
        case 4:
            return getString2(R.string.renaming_x_files, val);
        case 5:
            return getString2(R.string.extracting_x_files, val);
        case 6:
            return getString2(R.string.archiving_x_files, val);
        case 7:
            return getString2(R.string.encrypting_x_files, val);
        case 8:
            return getString2(R.string.decrypting_x_files, val);
        case 9:
            return getString2(R.string.backing_up_x_files, val);
        case 10:
            return getString2(R.string.restoring_x_files, val);
        case 11:
            return getString2(R.string.converting_x_files, val);
        }
        // @formatter:on
        return "";
    }

    public static String formatDateDetailed(long lastModified) {
        String relative = getRelativeTimeText(lastModified);
        // Persian output is a Hijri date plus the short time, with no relative line. For other
        // languages, the medium date-time is followed by the relative text on a second line when
        // that text is not empty.
        return isPersian ? new HijriDate(lastModified).format() + " "
                + formatTime(lastModified) : getMediumDateTimeFormat().format(
                lastModified)
                + ( !TextUtils.isEmpty(relative) ? "\n" + relative : "");
    }

    public static String formatRelativeDate(long time) {
        String relative = getRelativeTimeText(time);
        // full is true here, so the first part is always an absolute date with time, and the
        // relative phrase is added below it.
        return formatDateTimeOptional(time, true, true)
                + ( !TextUtils.isEmpty(relative) ? "\n" + relative : "");
    }

    /**
     * Builds the Android resource-qualifier form used in folder names. Locale("pt", "BR") gives
     * "pt-rBR", and a locale without a country gives just "pt". null gives null.
     */
    public static String getLocaleTag(Locale locale) {
        if (locale == null) {
            return null;
        }
        String lang = locale.getLanguage().toLowerCase();
        String country = locale.getCountry();
        return ( !TextUtils.isEmpty(country) ? lang + "-r"
                + country.toUpperCase() : lang);
    }

    /**
     * All formatters and name arrays built for the old locale are dropped before applyLocale runs.
     * Their lazy getters then rebuild them with the new currentLocale. applyLocale itself clears
     * the three XML caches.
     */
    public static void changeLocale(String tag) {
        resFormatter = null;
        dirSign = null;
        dayNames = null;
        monthNames = null;
        unitNames = null;
        currentLocale = null;
        defaultDateTimeFormat = null;
        dateTimeFormat = null;
        dateFormat = null;
        timeFormat = null;
        numberFormat = null;
        hourMinSecFormat = null;
        applyLocale(tag);
    }

    public static String getText(int res) {
        // The cast passes a null array rather than an array holding one null, so getString2 takes
        // its no-argument path.
        return getString2(res, (Object[]) null);
    }

    public static String getString(int res, Object... args) {
        return getString2(res, args);
    }

    /**
     * given is in seconds. From one day up, only the largest unit is shown: 90000 gives 25 hours
     * and "1d", and 700000 gives 194 hours, 8 days and "1w".
     */
    public static String formatElapsed(int given) {
        StringBuilder buf = new StringBuilder();
        final int hours = given / 3600, nextRem = hours * 3600, weeks = hours
                / 24 / 7, days = hours / 24;
        if (weeks > 0) {
            buf.append(formatNumber(weeks)).append("w");
        }
        else if (days > 0) {
            buf.append(formatNumber(days)).append("d");
        }
        else {
            // Example: 3725 gives hours 1, nextRem 3600, minutes (3725 - 3600) / 60 = 2 and
            // seconds 5. The output is "1h 2m " because seconds are dropped once hours is above
            // zero.
            int minutes = ( given - nextRem ) / 60, seconds = given - nextRem
                    - minutes * 60;
            if (hours > 0) {
                buf.append(formatNumber(hours)).append("h ");
            }
            if (minutes > 0) {
                buf.append(formatNumber(minutes)).append("m ");
            }
            // Seconds appear only under one hour. They also appear as "0s" when hours and minutes
            // are both zero, so an input of 0 still produces text.
            if ( ( hours == 0 && seconds > 0 )
                    || ( hours == 0 && minutes == 0 )) {
                buf.append(formatNumber(seconds)).append("s");
            }
        }
        return buf.toString();
    }

    /**
     * Tries the "values-<tag>" folder first and then a folder named by the bare tag. It stops at
     * the first delete that reports success and broadcasts that folder's removal.
     */
    public static boolean deleteLocale(String tag) {
        final File localeDir = new File(AppUtils.fileInFilesDir("locales"),
                "values-" + tag);
        if (RootHelper.getInstance().deleteFile(localeDir.getPath(),
                localeDir.isDirectory(), false)) {
            final FileInfo appLogFile = FileSystemProvider
                    .toFileInfo(localeDir);
            MediaNotifier.broadcastRemoved(appLogFile, appLogFile.remote);
            return true;
        }
        final File localeDir2 = new File(AppUtils.fileInFilesDir("locales"),
                tag);
        if (RootHelper.getInstance().deleteFile(localeDir2.getPath(),
                localeDir2.isDirectory(), false)) {
            final FileInfo appLogFile = FileSystemProvider
                    .toFileInfo(localeDir2);
            MediaNotifier.broadcastRemoved(appLogFile, appLogFile.remote);
            return true;
        }
        return false;
    }

    /**
     * Removes the whole locales folder with one shell command. The path is wrapped in double
     * quotes so spaces do not split it. The result is whatever runChecked reports.
     */
    public static boolean deleteLocales() {
        final File localeDir = AppUtils.fileInFilesDir("locales");
        return RootHelper.getInstance().runChecked(
                "rm -rf \"" + localeDir.getPath() + "\"", null, null, null,
                4000);
    }

    public static String[] getLocaleNames(String tag) {
        // parseLocale falls back to English for tags it cannot read, so getDisplayNames always
        // receives a locale.
        return getDisplayNames(parseLocale(tag));
    }

    public static String formatTime(long lastModified) {
        if (timeFormat == null) {
            // Built with currentLocale itself, unlike formatDate, which uses getFormatLocale.
            // Setting the shared number format makes digits follow that locale.
            timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT,
                    currentLocale);
            timeFormat.setNumberFormat(getNumberFormat());
        }
        String time = timeFormat.format(lastModified);
        // For Persian, two fixed escaped sequences in the formatted time are swapped for their
        // fixed replacements. formatDate applies the same swap.
        return isPersian ? time.replace(
                "\u0642\u0628\u0644\u200c\u0627\u0632\u0638\u0647\u0631",
                "\u067e\u06cc\u0634.\u0646").replace(
                "\u0628\u0639\u062f\u0627\u0632\u0638\u0647\u0631",
                "\u067e\u0633.\u0646") : time;
    }

    public static String getListSeparator() {
        // Joins the parts of counts and relative dates; Persian uses its own comma character.
        return isPersian ? "\u060c " : ", ";
    }

    /**
     * x is read as the file count and y as the folder count. info selects the compact "y/x" form,
     * so (3, 2) gives "2/3". Otherwise it gives the two plural phrases, folders first, joined by
     * the list separator.
     */
    public static String formatItemCountDetailed(Point val, boolean info) {
        if (val == null) {
            return getText(R.string.no_item);
        }
        // Any negative count yields an empty string. Zero for both, or a null Point, yields the
        // no_item text.
        if (val.x >= 0 && val.y >= 0) {
            if (val.x > 0 && val.y > 0) {
                return info ? val.y
                        + "/"
                        + val.x : getQuantityString(R.plurals.num_folders,
                        val.y)
                        + getListSeparator()
                        + getQuantityString(R.plurals.num_files, val.x);
            }
            if (val.x > 0) {
                return info ? val.y
                        + "/"
                        + val.x : getQuantityString(R.plurals.num_files, val.x);
            }
            if (val.y > 0) {
                return info ? val.y + "/" + val.x : getQuantityString(
                        R.plurals.num_folders, val.y);
            }
            return getText(R.string.no_item);
        }
        return "";
    }

    public static String localizeDigitsWithFormat(String n, NumberFormat format) {
        // Grouping is turned on for the passed format and stays on after the call. Digits are
        // formatted one at a time, so grouping never shows here.
        format.setGroupingUsed(true);
        String buffer = "";
        char[] chars = n.toCharArray();
        // Each digit character is sent through the number format so it comes out in that locale's
        // digits, and every other character is copied as it is. "v12" becomes "v" plus format(1)
        // plus format(2).
        for (char ch : chars) {
            String s = String.valueOf(ch);
            if (TextUtils.isDigitsOnly(s)) {
                buffer = buffer + format.format(Integer.parseInt(s));
            }
            else {
                buffer = buffer + s;
            }
        }
        return buffer;
    }

    private static synchronized void loadStrings() {
        if (stringsLoaded) {
            return;
        }
        stringsLoaded = true;
        FileInputStream fis = null;
        try {
            // The map is created before the file check. A missing file leaves an empty, non-null
            // cache, so this loader is not called again until applyLocale clears it, and every
            // lookup falls through to the packaged resources.
            stringsCache = new ConcurrentHashMap<String, String>();
            // Path is <files>/locales/values-<tag>/strings.xml, with the tag from getLocaleTag,
            // for example values-pt-rBR.
            final File locFile = new File(
                    AppUtils.joinPath(
                            AppUtils.fileInFilesDir("locales").getPath(),
                    "values-" + getLocaleTag(currentLocale) + "/strings.xml"));
            if (!locFile.exists()) {
                return;
            }
            final XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            fis = new FileInputStream(locFile);
            parser.setInput(fis, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals("string")) {
                            // Each <string name="..."> element becomes one map entry. A repeated
                            // name keeps the last value read.
                            final String key = parser.getAttributeValue(null,
                                    "name");
                            // nextText reads the element's text and moves to its end tag. Removing
                            // backslashes turns Android escapes such as \' into plain characters.
                            final String value = parser.nextText()
                                    .replace("\\", "");
                            stringsCache.put(key, value);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (final Throwable e) {
            // Errors are only logged. Entries parsed before the failure stay in the map.
            DebugLog.logErrorTag("ResHelper", PathUtils.getErrorMessage(e));
        }
        finally {
            CommonUtils.closeQuietly(fis);
            // Clearing the flag here means it only blocks re-entry during a load. Reloads are
            // driven by the cache being null instead.
            stringsLoaded = false;
        }
    }

    /**
     * Returns null when there is no file, no plural entry with that name or no text for the chosen
     * category. It also returns null on any exception. Each case makes getQuantityString fall back
     * to the English resources.
     */
    private static String getPluralString(String key, int val) {
        if (pluralsCache == null) {
            loadPlurals();
        }
        if (pluralsCache == null) {
            return null;
        }
        try {
            Map<String, String> pluralNode = pluralsCache.get(key);
            if (pluralNode == null) {
                return null;
            }
            // A count of 0 prefers a "zero" item and a count of 1 prefers a "one" item. Those
            // texts are returned exactly as stored, without String.format.
            if (val == 0) {
                String text = pluralNode.get("zero");
                if (text != null) {
                    return text;
                }
            }
            if (val == 1) {
                String text = pluralNode.get("one");
                if (text != null) {
                    return text;
                }
            }
            // Other counts use the category the locale's rules select. With rules that pick
            // "other" for 5, the text "%d files" becomes "5 files".
            String text = pluralNode.get(PluralRules.toKey(pluralRules.select(val)));
            if (text != null) {
                return String.format(currentLocale, text, val);
            }
        }
        catch (Throwable e) {
        }
        return null;
    }

    /**
     * res values of zero or below give null. getResourceName returns "package:plurals/entry", and
     * the part after the last slash is the key into the plurals file.
     */
    public static String getQuantityString(int res, int c) {
        if (res <= 0) {
            return null;
        }
        if (!currentLocale.equals(Locale.ENGLISH)) {
            try {
                final String name = CommonUtils.appContext.getResources()
                        .getResourceName(res);
                String pluralString = getPluralString(
                        name.substring(name.lastIndexOf("/") + 1), c);
                if (pluralString != null) {
                    return pluralString;
                }
            }
            catch (Throwable e) {
            }
        }
        // The English fallback formats the resource pattern for c in the formatter's locale.
        final PluralFormatter formatter = getResFormatter(Locale.ENGLISH);
        return String.format(formatter.locale, formatter.getPattern(res, c),
                c);
    }

    /**
     * Used for every UI string. A non-English locale first tries the locales file by entry name
     * and formats it in currentLocale. If that fails, it uses the packaged resource. Any failure
     * there gives an empty string, while a res of zero or below gives null.
     */
    public static String getString2(int res, Object... args) {
        if (res <= 0) {
            return null;
        }
        // An empty varargs array is treated as no arguments, so text without placeholders is not
        // sent through a formatter.
        if (args != null && args.length == 0) {
            args = null;
        }
        if (!currentLocale.equals(Locale.ENGLISH)) {
            try {
                final String name = CommonUtils.appContext.getResources()
                        .getResourceName(res);
                String stringByName = getStringByName(
                        name.substring(name.lastIndexOf("/") + 1), args);
                if (stringByName != null) {
                    return stringByName;
                }
            }
            catch (Exception e) {
            }
        }
        try {
            // Resources.getString(res, args) applies the arguments to the packaged format string.
            return args != null ? CommonUtils.appContext.getResources()
                    .getString(res, args) : CommonUtils.appContext.getResources()
                    .getString(res);
        }
        catch (Exception e) {
            return "";
        }
    }

    public static String localizeDigits(String n) {
        // Uses the shared number format of getFormatLocale, and leaves its grouping switched on.
        return localizeDigitsWithFormat(n, getNumberFormat());
    }

    public static String getDirSign() {
        if (dirSign == null) {
            // Cached until changeLocale clears it.
            dirSign = getText(R.string.dir_sign);
        }
        return dirSign;
    }

    public static String getByteUnit() {
        // Persian gets a fixed escaped character for bytes; every other language gets "B".
        return isPersian ? "\u0634" : "B";
    }

    public static String getUnitFour() {
        return getUnits()[4];
    }

    public static String getUnitSix() {
        return getUnits()[6];
    }

    public static String getUnitFive() {
        return getUnits()[5];
    }

    public static String getUserIcon() {
        return "\ud83d\udc64";
    }

    public static String getUnitThree() {
        return getUnits()[3];
    }

    public static String getUnitOne() {
        return getUnits()[1];
    }

    public static String getUnitTwo() {
        return getUnits()[2];
    }

    /**
     * Loaded once per locale from the units array. The getters here read indexes 1 through 7, so
     * the array needs at least eight entries.
     */
    private static String[] getUnits() {
        if (unitNames == null) {
            unitNames = getStringArray(R.array.units);
        }
        return unitNames;
    }

    public static String getUnitSeven() {
        return getUnits()[7];
    }

    public static SimpleDateFormat getDefaultDateTimeFormat() {
        if (defaultDateTimeFormat == null) {
            // keepShortFields is true, so the locale's short date fields keep their width.
            defaultDateTimeFormat = createDateFormat(true);
        }
        return defaultDateTimeFormat;
    }

    /**
     * Applies newLoc to the app's Resources configuration and returns the locale it replaced, so a
     * caller can restore it by passing that value back in.
     */
    @TargetApi(24)
    public static Locale swapAppLocale(Locale newLoc) {
        final Resources resources = CommonUtils.appContext.getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        final Configuration conf = resources.getConfiguration();
        final Locale oldLoc;
        // API 24 and later hold a locale list, and the first entry counts as the current one.
        // Older releases keep a single locale field.
        if (AndroidVersion.atLeastSdk24()) {
            oldLoc = conf.getLocales().get(0);
            conf.setLocale(newLoc);
        }
        else {
            oldLoc = conf.locale;
            conf.locale = newLoc;
        }
        // updateConfiguration is what makes later resource lookups use the new locale.
        resources.updateConfiguration(conf, dm);
        return oldLoc;
    }

    public static String formatNumber(int n) {
        // Grouping is switched off first because formatNumberLong and localizeDigitsWithFormat
        // switch it on for the same shared object. So 12345 gives "12345" here but "12,345" from
        // formatNumberLong in an English-style locale.
        getNumberFormat().setGroupingUsed(false);
        return getNumberFormat().format(n);
    }

    private static NumberFormat getNumberFormat() {
        if (numberFormat == null) {
            // Created once with the format locale and cleared by changeLocale.
            numberFormat = NumberFormat.getInstance(getFormatLocale());
        }
        return numberFormat;
    }

    private static Locale getFormatLocale() {
        // An English UI formats numbers and dates by the device locale, while any other UI
        // language formats by that language.
        return !currentLocale.equals(Locale.ENGLISH) ? currentLocale
                : systemLocale;
    }

    public static String getSeparator() {
        // Speed suffix; Persian uses a fixed escaped form in place of "/s".
        return isPersian ? "/\u062f\u0645\u06a9" : "/s";
    }

    public static String formatNumberLong(long n) {
        getNumberFormat().setGroupingUsed(true);
        return getNumberFormat().format(n);
    }

    public static String formatItemCount(Point val) {
        return formatItemCountDetailed(val, false);
    }

    public static String formatDateTimeShort(long date) {
        if (hourMinSecFormat == null) {
            // 24-hour time with the shared number format, built with currentLocale.
            hourMinSecFormat = new SimpleDateFormat("HH:mm:ss", currentLocale);
            hourMinSecFormat.setNumberFormat(getNumberFormat());
        }
        // Always pairs a Hijri date with the time, whatever the UI language.
        return new HijriDate(date).format() + " "
                + hourMinSecFormat.format(date);
    }

    /**
     * The Calendar is set for every language, as the day-of-week branch always reads it.
     */
    public static String formatShortDate(long time) {
        // The Hijri date is used only for Persian, and only for the month and year branches.
        HijriDate jd;
        if (currentLocale.getLanguage().equals("fa")) {
            jd = new HijriDate(time);
        }
        else {
            jd = null;
        }
        calendar = Calendar.getInstance(currentLocale);
        calendar.setTimeInMillis(time);
        // Integer minutes between now and time. A time in the future returns the literal "FUTURE".
        long diffMin = ( System.currentTimeMillis() - time ) / 1000 / 60;
        if (diffMin < 0) {
            return "FUTURE";
        }
        if (diffMin < 1) {
            // Under one minute, the plural for 0 is shown in upper case according to
            // currentLocale.
            return getQuantityString(R.plurals.less_than_one_minute, 0).toUpperCase(
                    currentLocale);
        }
        // Under 10080 minutes (7 × 24 × 60), the weekday name is shown. DAY_OF_WEEK runs from 1
        // for Sunday, so subtracting one gives an index into the array.
        if (diffMin < 10080) {
            return getDayNames()[calendar.get(Calendar.DAY_OF_WEEK) - 1];
        }
        // Under 525600 minutes (365 × 24 × 60), the short month name is shown. Hijri months are
        // 1-based and Calendar months 0-based, which is why only the Hijri value has one
        // subtracted.
        if (diffMin < 525600) {
            return getMonthNames()[jd != null ? jd.month - 1
                    : calendar.get(Calendar.MONTH)];
        }
        // Older dates show only the year, joined as plain ASCII digits without the locale's number
        // format.
        if (jd != null) {
            return "" + jd.year;
        }
        return "" + calendar.get(Calendar.YEAR);
    }

    /**
     * duration is in milliseconds. 3725000 gives 3725 seconds, 1 hour, a remainder of 125, 2
     * minutes and 5 seconds, so "01:02:05". Under an hour the hours field is dropped, so 65000
     * gives "01:05".
     */
    public static String formatDuration(int duration) {
        int seconds = duration / 1000;
        int hours = seconds / 3600;
        int remainder = seconds - hours * 3600;
        int minutes = remainder / 60;
        int secs = remainder - minutes * 60;
        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            if (hours < 10) {
                builder.append('0');
            }
            builder.append(hours).append(":");
        }
        if (minutes < 10) {
            builder.append('0');
        }
        builder.append(minutes).append(":");
        if (secs < 10) {
            builder.append('0');
        }
        builder.append(secs);
        return builder.toString();
    }

    public static String formatDateWithPattern(long time, String format) {
        // A new instance is made on every call, with Locale.US and UTC, so the text does not
        // depend on the user's language or time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(UTC);
        return sdf.format(new Date(time));
    }

    public static SimpleDateFormat createDateFormat(boolean keepShortFields) {
        try {
            // Persian always gets a fixed year/month/day pattern with 24-hour time.
            if (isPersian) {
                return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                        getFormatLocale());
            }
            DateFormat dateInstance = DateFormat.getDateInstance(
                    DateFormat.SHORT, getFormatLocale());
            // Takes the SHORT date pattern of the format locale. Other DateFormat kinds have no
            // readable pattern and get the fixed fallback below.
            if (dateInstance instanceof SimpleDateFormat) {
                String pattern = ((SimpleDateFormat)dateInstance).toPattern();
                StringBuilder s = new StringBuilder();
                if (!keepShortFields) {
                    // doubles single-letter date fields, e.g. "d" becomes "dd"
                    int len = 0;
                    char last = 'w';
                    // Trace for "M/d/yy": at each '/', a single preceding field letter is written
                    // once more. That gives "MM/dd/", and the final "yy" has a run of two, so it
                    // is kept as it is.
                    for (int i = 0; i < pattern.length(); i++) {
                        char c = pattern.charAt(i);
                        if (c == 'm' || c == 'M' || c == 'd' || c == 'D'
                                || c == 'y' || c == 'Y') {
                            len++;
                        }
                        else {
                            if (len == 1) {
                                s.append(last);
                            }
                            len = 0;
                        }
                        s.append(c);
                        last = c;
                    }
                    // Covers a single-letter field at the very end of the pattern, where no
                    // following separator triggers the doubling.
                    if (len == 1) {
                        s.append(last);
                    }
                    pattern = s.toString();
                }
                // Forces a four-digit year: "MM/dd/yy" becomes "MM/dd/yyyy" before " HH:mm:ss" is
                // appended.
                if (!pattern.contains("yyyy")) {
                    pattern = pattern.replace("yy", "yyyy");
                }
                String timePattern = "HH:mm:ss";
                pattern = pattern + " " + timePattern;
                return new SimpleDateFormat(pattern, getFormatLocale());
            }
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                    getFormatLocale());
        }
        catch (Throwable t) {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                    getFormatLocale());
        }
    }

    /**
     * Returns the resource tag only when a strings.xml is installed for it, and "en" otherwise.
     * For example, Locale("pt", "BR") gives "pt-rBR" only if values-pt-rBR/strings.xml exists.
     */
    public static String resolveLocaleTag(Locale loc) {
        final String tag = getLocaleTag(loc);
        final File locFile = new File(AppUtils.joinPath(AppUtils.fileInFilesDir("locales").getPath(), "values-" + tag
                + "/strings.xml"));
        return locFile.exists() ? tag : "en";
    }

    public static void reloadLocale() {
        // Locale.toString produces forms like "de_DE", which parseLocale reads through its
        // five-character branch. Only applyLocale runs, so the three XML caches reload while the
        // cached formatters are kept.
        applyLocale(
                new Locale(currentLocale.getLanguage(), currentLocale.getCountry()).toString());
    }

    public static String formatDate(long time) {
        if (dateFormat == null) {
            // Medium-length date in the format locale, cached until changeLocale.
            dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
                    getFormatLocale());
        }
        String date = dateFormat.format(time);
        // Same Persian sequence swap as in formatTime.
        if (isPersian) {
            date = date.replace(
                    "\u0642\u0628\u0644\u200c\u0627\u0632\u0638\u0647\u0631",
                    "\u067e\u06cc\u0634.\u0646");
            date = date.replace(
                    "\u0628\u0639\u062f\u0627\u0632\u0638\u0647\u0631",
                    "\u067e\u0633.\u0646");
        }
        return date;
    }

    private static void applyLocale(String locale) {
        // parseLocale never returns null, so the calls below on currentLocale can run safely.
        currentLocale = parseLocale(locale);
        // Clearing the three XML caches makes the next lookup reload from the new language folder.
        stringsCache = null;
        pluralsCache = null;
        arraysCache = null;
        String language = currentLocale.getLanguage();
        if (language == null) {
            language = "en";
        }
        else {
            language = language.toLowerCase();
        }
        isPersian = language.equals("fa");
        // Hebrew is checked under both "he" and "iw" because Java has reported Hebrew under the
        // older "iw" code.
        isRtl = language.equals("fa") || language.equals("ps")
                || language.equals("ur") || language.equals("ku")
                || language.equals("he") || language.equals("iw")
                || language.equals("ar");
        // Changes the JVM default, which later Locale.getDefault-based formatting in the process
        // will follow.
        Locale.setDefault(currentLocale);
    }

    /**
     * A date of zero or below gives the empty_date text. full or a user-set date format gives an
     * absolute date. Otherwise recent dates get relative phrases and older ones a month-and-day
     * form.
     */
    public static String formatDateTimeOptional(long date, boolean full,
            boolean showTime) {
        if (date <= 0) {
            return getText(R.string.empty_date);
        }
        HijriDate jd = isPersian ? new HijriDate(date) : null;
        // Persian with full output, or with a user date format set, ignores that user format and
        // always shows the Hijri date.
        if (isPersian && ( full || AppImpl.settings.getDateFormat() != null )) {
            return jd.format()
                    + ( showTime ? " " + formatTime(date) : "");
        }

        if (AppImpl.settings.getDateFormat() != null) {
            String formatted = AppImpl.settings.getDateFormat().format(date);
            // Without time, the user format's output is cut at its last space, so a pattern like
            // "yyyy/MM/dd HH:mm:ss" keeps only its date part.
            return showTime ? formatted
                    : formatted.substring(0, formatted.lastIndexOf(" "));
        }

        if (full) {
            return showTime ? getMediumDateTimeFormat().format(date) : formatDate(date);
        }
        Calendar cal = Calendar.getInstance(currentLocale);
        long now = System.currentTimeMillis();
        // The current year is read before cal is moved to date, since cal still holds the current
        // time at this point.
        int nowYear = isPersian ? new HijriDate(now).year
                : cal.get(Calendar.YEAR);
        cal.setTimeInMillis(date);
        long diffMin = ( now - date ) / 1000 / 60;
        // A future date shows as an absolute date instead of a relative phrase.
        if (diffMin < 0) {
            return isPersian ? jd.format() : formatDate(date);
        }
        if (diffMin < 1) {
            return getQuantityString(R.plurals.less_than_one_minute, 0);
        }
        if (diffMin < 60) {
            return getQuantityString(R.plurals.num_minutes_ago, (int)diffMin);
        }
        // Hours are whole: 150 minutes gives 2 hours ago, followed by the time when showTime is
        // set.
        if (diffMin < 24 * 60) {
            return getQuantityString(R.plurals.num_hours_ago,
                    (int)diffMin / 60)
                    + (showTime ? getListSeparator() + formatTime(date) : "");
        }
        // Dates under seven days old show the weekday name instead of the date.
        if (diffMin >= 24 * 60 && diffMin < 10080) {
            return getDayNames()[cal.get(Calendar.DAY_OF_WEEK) - 1]
                    + (showTime ? getListSeparator() + formatTime(date) : "");
        }
        else {
            int year = isPersian ? jd.year
                    : cal.get(Calendar.YEAR);
            // The year is added only when it differs from the current year; the empty string tells
            // formatFullDate to leave it out.
            String yearDiff = year != nowYear ? formatNumber(year) : "";
            if (diffMin < 30 * 24 * 60) {
                return formatFullDate(cal, jd, date, yearDiff, showTime);
            }
            else if (diffMin < 12 * 30 * 24 * 60) {
                return formatFullDate(cal, jd, date, yearDiff, showTime);
            }
            else {
                return formatFullDate(cal, jd, date, yearDiff, showTime);
            }
        }
    }

    /**
     * Hijri dates read day then month, while Gregorian dates read month then day. The year and the
     * time are each added with the list separator only when present.
     */
    private static String formatFullDate(Calendar calendar, HijriDate jd, long date,
            String yearDiff, boolean showTime) {
        if (jd != null) {
            return formatNumber(jd.day) + " " + getMonthNames()[jd.month - 1]
                    + ( yearDiff.length() > 0 ? getListSeparator() + yearDiff
                            : "")
                    + ( showTime ? getListSeparator() + formatTime(date) : "");
        }
        return getMonthNames()[calendar.get(Calendar.MONTH)] + " "
                + formatNumber(calendar.get(Calendar.DAY_OF_MONTH))
                + ( yearDiff.length() > 0 ? getListSeparator() + yearDiff : "")
                + ( showTime ? getListSeparator() + formatTime(date) : "");
    }

    private static String[] getDayNames() {
        if (dayNames == null) {
            dayNames = getStringArray(R.array.days_long);
        }
        return dayNames;
    }

    /**
     * Same lookup order as getString2: the installed arrays file by entry name, then the packaged
     * array. A res of zero or below gives null.
     */
    private static String[] getStringArray(int res) {
        if (res <= 0) {
            return null;
        }
        final Resources resources = CommonUtils.appContext.getResources();
        if (!currentLocale.equals(Locale.ENGLISH)) {
            try {
                final String name = resources.getResourceName(res);
                String[] stringArrayByName = getStringArrayByName(
                        name.substring(name.lastIndexOf("/") + 1));
                if (stringArrayByName != null) {
                    return stringArrayByName;
                }
            }
            catch (Throwable e) {
            }
        }
        return resources.getStringArray(res);
    }

    private static synchronized void loadArrays() {
        if (arraysLoaded) {
            return;
        }
        arraysLoaded = true;
        FileInputStream fis = null;
        try {
            // As with strings, the map exists even when the file is missing, so lookups fall back
            // without reloading.
            arraysCache = new ConcurrentHashMap<String, String[]>();
            final File locFile = new File(
                    AppUtils.joinPath(
                            AppUtils.fileInFilesDir("locales").getPath(),
                    "values-" + getLocaleTag(currentLocale) + "/arrays.xml"));
            if (!locFile.exists()) {
                return;
            }
            final XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            fis = new FileInputStream(locFile);
            parser.setInput(fis, null);
            String key = null;
            List<String> values = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // A <string-array name> start tag begins a new list. Each following <item>
                        // text is added to it, and the end tag stores the list under that name.
                        if (name.equals("string-array")) {
                            key = parser.getAttributeValue(null, "name");
                            values = new ArrayList<String>();
                        }
                        else if (name.equals("item")) {
                            // An <item> that appears before any string-array throws here. The
                            // catch then logs it, and the arrays stored so far remain.
                            values.add(parser.nextText().replace("\\", ""));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name.equals("string-array")) {
                            arraysCache.put(key, values.toArray(new String[values.size()]));
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (final Throwable e) {
            DebugLog.logErrorTag("ResHelper", PathUtils.getErrorMessage(e));
        }
        finally {
            CommonUtils.closeQuietly(fis);
            arraysLoaded = false;
        }
    }

    private static PluralFormatter getResFormatter(Locale loc) {
        // The locale is compared by reference. The only shown caller passes the Locale.ENGLISH
        // constant, so after the first build the formatter is reused.
        if (resFormatter == null || loc != resFormatter.locale) {
            try {
                resFormatter = new PluralFormatter(
                        CommonUtils.appContext, loc);
            }
            catch (Exception e) {}
        }
        return resFormatter;
    }

    /**
     * Accepts an optional "values-" prefix. "fr" gives Locale("fr"), "pt-rBR" (six characters)
     * skips the "-r" to give ("pt", "BR"), and "pt_BR" (five) gives the same. Empty tags, three-
     * or four-character tags and tags over six characters give English.
     */
    private static Locale parseLocale(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return Locale.ENGLISH;
        }
        if (tag.startsWith("values-")) {
            tag = tag.substring(7);
        }
        if (tag.length() < 2 || tag.length() > 6) {
            return Locale.ENGLISH;
        }
        Locale locale = Locale.ENGLISH;
        try {
            if (tag.length() == 2) {
                locale = new Locale(tag);
            }
            else if (tag.length() == 6) {
                locale = new Locale(tag.substring(0, 2), tag.substring(4));
            }
            else if (tag.length() == 5) {
                locale = new Locale(tag.substring(0, 2), tag.substring(3));
            }
        }
        catch (final Throwable e) {}
        return locale;
    }

    private static String[] getStringArrayByName(String name) {
        // Triggers the loader only when the cache is null. After loading, it stays non-null even
        // if the file was missing.
        if (arraysCache == null) {
            loadArrays();
        }
        if (arraysCache == null) {
            return null;
        }
        try {
            return arraysCache.get(name);
        }
        catch (Throwable e) {
            return null;
        }
    }

    /**
     * Medium date with short time in the format locale, cached until changeLocale.
     */
    private static DateFormat getMediumDateTimeFormat() {
        if (dateTimeFormat == null) {
            dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                    DateFormat.SHORT, getFormatLocale());
        }
        return dateTimeFormat;
    }

    /**
     * Dates at or below 18000000 milliseconds give an empty string, as do future dates. Others
     * fall into minute, hour, day, week, month or year buckets using integer division.
     */
    public static String getRelativeTimeText(long date) {
        if (date <= 18000000L) {
            return "";
        }
        Calendar.getInstance(currentLocale).setTimeInMillis(date);
        long diffMin = ( System.currentTimeMillis() - date ) / 1000 / 60;
        if (diffMin < 0) {
            return "";
        }
        if (diffMin < 1) {
            return getQuantityString(R.plurals.less_than_one_minute, 0);
        }
        if (diffMin < 60) {
            return getQuantityString(R.plurals.num_minutes_ago, (int)diffMin);
        }
        if (diffMin < 24 * 60) {
            return getQuantityString(R.plurals.num_hours_ago,
                    (int)diffMin / 60);
        }
        // Example: 20000 minutes is at least 10080, so weeks are used: 20000 / 24 / 60 / 7 gives 1
        // week ago. Months count as 30 days and years as 365.
        if (diffMin < 10080) {
            return getQuantityString(R.plurals.num_days_ago,
                    (int)diffMin / 24 / 60);
        }
        else if (diffMin < 30 * 24 * 60) {
            return getQuantityString(R.plurals.num_weeks_ago,
                    (int)diffMin / 24 / 60 / 7);
        }
        else if (diffMin < 12 * 30 * 24 * 60) {
            return getQuantityString(R.plurals.num_months_ago,
                    (int)diffMin / 30 / 24 / 60);
        }
        else {
            return getQuantityString(R.plurals.num_years_ago,
                    (int)diffMin / 365 / 24 / 60);
        }
    }

    private static String[] getDisplayNames(Locale locale) {
        // Persian returns a fixed pair of names, native first and English second.
        if (locale.getLanguage().equals("fa")) {
            return new String[] {
                    "\u067e\u0627\u0631\u0633\u06cc", "Persian"
            };
        }
        try {
            // The JVM default is switched to the target locale while the names are read, and the
            // finally block restores currentLocale. During changeLocale, currentLocale may be
            // null, so English is restored then.
            Locale.setDefault(locale);
            return new String[] {
                    AppUtils.normalizeLabel(locale.getDisplayName(locale)),
                    AppUtils.normalizeLabel(locale.getDisplayName(Locale.US))
            };
        }
        finally {
            Locale.setDefault(currentLocale != null ? currentLocale
                    : Locale.ENGLISH);
        }
    }

    private static synchronized void loadPlurals() {
        if (pluralsLoaded) {
            return;
        }
        pluralsLoaded = true;
        FileInputStream fis = null;
        try {
            // Plural rules are set before the file check, so getPluralString has rules for
            // currentLocale even when no plurals file exists.
            pluralsCache = new ConcurrentHashMap<String, Map<String, String>>();
            pluralRules = PluralRules.forLocale(currentLocale);
            final File locFile = new File(
                    AppUtils.joinPath(
                            AppUtils.fileInFilesDir("locales").getPath(),
                    "values-" + getLocaleTag(currentLocale)
                    + "/plurals.xml"));
            if (!locFile.exists()) {
                return;
            }
            final XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            fis = new FileInputStream(locFile);
            parser.setInput(fis, null);
            String key = null;
            Map<String, String> values = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        // Each <plurals name> element collects its <item quantity="..."> texts
                        // into a map keyed by quantity word. The map is stored when the element
                        // closes.
                        if (name.equals("plurals")) {
                            key = parser.getAttributeValue(null, "name");
                            values = new HashMap<String, String>();
                        }
                        else if (name.equals("item")) {
                            values.put(parser.getAttributeValue(null, "quantity"),
                                    parser.nextText().replace("\\", ""));
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        if (name.equals("plurals")) {
                            pluralsCache.put(key, values);
                        }
                        break;
                }
                eventType = parser.next();
            }
        }
        catch (final Throwable e) {
            DebugLog.logErrorTag("ResHelper", PathUtils.getErrorMessage(e));
        }
        finally {
            CommonUtils.closeQuietly(fis);
            // As in the other loaders, clearing the flag lets a later load run once applyLocale
            // has nulled the cache.
            pluralsLoaded = false;
        }
    }

    public static String formatDateTimeFull(long time) {
        // Always an absolute date with time, never a relative phrase.
        return formatDateTimeOptional(time, true, true);
    }

    private static String[] getMonthNames() {
        if (monthNames == null) {
            monthNames = getStringArray(R.array.months_short);
        }
        return monthNames;
    }

    /**
     * English always comes first, with id 0 and payload {null, "en"}. Then each entry in the
     * locales folder that parses to a non-English locale is added. listFiles returns null when the
     * folder is missing, and the list then holds only English.
     */
    public static List<ListItem> getLanguageItems() {
        List<ListItem> langs = new ArrayList<ListItem>();
        String[] names = getDisplayNames(Locale.ENGLISH);
        langs.add(new ListItem(0, null, names[0], names[1] + " (en)",
                new Object[] {
                        null, "en"
                }));
        try {
            final File langDir = AppUtils.fileInFilesDir("locales");
            File[] files = langDir.listFiles();
            if (files != null) {
                for (final File file : files) {
                    final ListItem item = createLanguageItem(FileSystemProvider.toFileInfo(file),
                            null, false);
                    if (item != null) {
                        langs.add(item);
                    }
                }
            }
        }
        catch (final Throwable e) {
            // On failure the items gathered so far are still returned.
            DebugLog.logErrorTag("ResHelper", PathUtils.getErrorMessage(e));
        }
        return langs;
    }

    /**
     * With args, the cached text is used as a format string in currentLocale. A missing name makes
     * String.format throw, and the catch turns that into null so getString2 falls back. Without
     * args, the stored text, or null, is returned directly.
     */
    private static String getStringByName(String name, Object... args) {
        if (stringsCache == null) {
            loadStrings();
        }
        if (stringsCache == null) {
            return null;
        }
        try {
            return args != null ? String.format(currentLocale,
                    stringsCache.get(name), args) : stringsCache.get(name);
        }
        catch (Throwable e) {
            return null;
        }
    }
}
