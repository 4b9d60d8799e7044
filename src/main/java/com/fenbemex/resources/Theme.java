/*
 * Resolves the app's theme (colors, drawables, bitmaps, fonts, animations and a few layout flags)
 * from three layers: the user's custom values in the settings skin list, the installed theme's
 * properties.xml and drawable files, and the bundled assets and resources. reload() must run
 * before the getters: it picks the theme source (a folder, or a single file opened as a zip
 * archive, or the bundled assets), loads the properties, indexes the theme's drawable files into
 * entries, sets the flags and fonts, and creates the shared empty drawable. Loaders find a
 * resource by its entry name in that index, decode it lazily, and tint it with the color that
 * getTintKey maps to the resource. Most getters cache their result in static fields that reset()
 * clears. State-list results are handed out as copies, so views do not share one drawable's state.
 */
package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.NinePatchBuilder;
import app.util.PathUtils;
import app.util.ViewTinter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.PictureDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import app.charset.Charsets;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.load.ThumbnailFormat;
import com.fenbemex.image.load.ThumbnailGenerator;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.test.R;

import lib.svg.SvgBuilder;
import lib.svg.SvgDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * All state and members are static; the class is only used through its static methods.
 */
public final class Theme {

	/**
	 * Key names in the fixed order of getKeyNames; a key's index here is the position of its user
	 * value in the settings skin list.
	 */
	private static final List<String> keys = Arrays.asList(getKeyNames());
	/**
	 * Theme properties keyed by lower-case key name, so a key such as TINT_FILE is looked up as
	 * tint_file; replaced with a fresh instance on each reload.
	 */
	private static Properties properties = new Properties();
	/**
	 * Where an installed theme lives: a directory, or a single file that reload opens as a zip
	 * archive.
	 */
	public static final File themeDir = AppUtils.fileInFilesDir("theme");
	/**
	 * Drawable files of the installed theme, keyed by resource entry name without extension or .9
	 * suffix; cleared and refilled by reload, and left empty when the bundled theme is in use.
	 */
	static final Map<String, ThemeEntry> entries = new HashMap<String, ThemeEntry>();

	public static int backgroundDim;
	public static boolean uppercaseButtons;
	public static boolean squareIcons;
	public static boolean menuOverlapAnchor;
	public static boolean dialogCloseInHeader;
	public static boolean dialogFooterRight;
	public static boolean boldGridPrimaryText;

	/**
	 * True when the settings hold saved customized values; getters then look in the skin list
	 * before the theme properties.
	 */
	public static boolean customThemeActive;
	public static Typeface primaryFont;
	public static Typeface secondaryFont;
	public static Typeface hexFont;
	public static Typeface popupFont;
	public static Typeface titleFont;
	private static Typeface editorFont;

	private static int gridPrimaryColor;
	private static int gridPrimaryInverseColor;
	private static int gridSecondaryColor;
	private static int gridSecondaryInverseColor;

	private static Drawable gridBackground;
	private static Drawable gridItemBackground;
	private static Drawable dimOverlay;
	private static Drawable gridItemPressed;

	private static Drawable bookmarkIcon;
	private static Drawable filteredIcon;
	private static Drawable adminIcon;
	private static Drawable bookmarkSign;
	private static Drawable pinSign;
	private static Drawable videoThumbSign;
	private static Drawable lockSign;
	private static Drawable checkSign;

	private static ColorStateList popupPrimaryTextColors;
	private static ColorStateList popupSecondaryTextColors;
	private static ColorStateList gridTextColors;
	private static ColorStateList buttonTextColors;

	private static StateListDrawable checkStates;
	private static StateListDrawable radioStates;

	private static Drawable mainBarButton;
	private static Drawable actionBarButton;
	private static Drawable toolBarButton;
	private static Drawable dialogButton;
	private static Drawable mainBarBg;
	private static Drawable emptyIcon;
	private static Drawable tabIndicatorSelected;
	private static Drawable tabIndicatorDefault;
	private static Drawable actionBarBg;
	private static Drawable toolsBarBg;
	private static Drawable bottomActionsBg;
	private static Drawable frameIcons;
	private static Drawable apkIcon;
	private static Drawable reservedDrawable;

	private static Drawable audioIcon;
	private static Drawable videoIcon;
	private static Drawable imageIcon;

	private static Drawable editTextBackground;
	private static Drawable barShadowTop;
	private static Drawable barShadowTopTinted;
	private static Drawable barShadowBottomTinted;
	private static Drawable barShadowBottom;
	private static Drawable barShadowRight;

	/**
	 * Provider that serves the installed theme's files, or null when the bundled assets and
	 * resources are used; most loaders branch on it.
	 */
	private static CloudService themeSource;
	/**
	 * Single-slot pool for the TypedValue used while decoding theme drawables; guarded by lock.
	 */
	private static TypedValue pooledValue;
	/**
	 * Density read from the theme's density property, 320 when absent, and handed to decoded theme
	 * bitmaps.
	 */
	private static int density;
	/**
	 * Created by reload only when a theme source exists; the animation and interpolator loaders
	 * reach it only in that case.
	 */
	private static XmlPullParserFactory xmlParserFactory;
	private static final Object lock = new Object();

	private static Drawable popupListHighlight;
	private static Drawable pressedControlTint;

	/**
	 * Thumbnail size in pixels, converted by reload from the theme's thumb_size in dp.
	 */
	public static int thumbSize;
	/** Height in pixels of the layers of a seek bar built by getProgressDrawable(Drawable, int). */
	public static int progressHeight = SizeUtils.size10;
	/**
	 * JPEG thumbnail encoder whose quality comes from the theme's thumb_quality property.
	 */
	public static ThumbnailGenerator thumbCodec;
	public static boolean lightStatusBar;

	/**
	 * Fully transparent color drawable created by reload; loaders return this one instance as
	 * their not-found result, and loadStateDrawable compares against it by identity.
	 */
	public static Drawable emptyDrawable;

	static {
		// Fills the pool before the first acquireTypedValue call.
		pooledValue = new TypedValue();
	}

	/**
	 * After deletion, the next reload finds no theme and falls back to the bundled properties and
	 * resources.
	 */
	public static void deleteThemeDir() {
		FileSystemProvider.deleteRecursive(themeDir);
	}

	/**
	 * Cached until reset(); with sacredIfDark set, an installed theme that lacks this file yields
	 * the empty drawable rather than the built-in image.
	 */
	public static Drawable getGridBackground() {
		if (gridBackground == null) {
			gridBackground = loadDrawable(R.drawable.bg_grid, true);
		}
		return gridBackground;
	}

	public static Drawable getGridItemBackground() {
		if (gridItemBackground == null) {
			gridItemBackground = loadDrawable(R.drawable.grid_item_bg_default,
					false);
		}
		return gridItemBackground;
	}

	/**
	 * Black with the alpha produced by AppUtils.withAlpha for 10; built once and cleared by
	 * reset().
	 */
	public static Drawable getDimOverlay() {
		if (dimOverlay == null) {
			int color = AppUtils.withAlpha(Color.BLACK, 10);
			dimOverlay = new ColorDrawable(color);
		}
		return dimOverlay;
	}

	public static Drawable getGridItemPressed() {
		if (gridItemPressed == null) {
			gridItemPressed = loadDrawable(R.drawable.grid_item_bg_pressed,
					false);
		}
		return gridItemPressed;
	}

	public static Drawable getBookmarkIcon() {
		if (bookmarkIcon == null) {
			bookmarkIcon = loadDrawable(R.drawable.icon_bookmark, false);
		}
		return bookmarkIcon;
	}

	public static Drawable getFilteredIcon() {
		if (filteredIcon == null) {
			filteredIcon = loadDrawable(R.drawable.icon_filtered, false);
		}
		return filteredIcon;
	}

	public static Drawable getAdminIcon() {
		if (adminIcon == null) {
			adminIcon = loadDrawable(R.drawable.icon_admin, false);
		}
		return adminIcon;
	}

	public static Drawable getPinSign() {
		if (pinSign == null) {
			pinSign = loadDrawable(R.drawable.sign_pin, false);
		}
		return pinSign;
	}

	public static Drawable getBookmarkSign() {
		if (bookmarkSign == null) {
			bookmarkSign = loadDrawable(R.drawable.sign_bookmark, false);
		}
		return bookmarkSign;
	}

	public static Drawable getVideoThumbSign() {
		if (videoThumbSign == null) {
			videoThumbSign = loadDrawable(R.drawable.sign_thumb_video, false);
		}
		return videoThumbSign;
	}

	public static Drawable getLockSign() {
		if (lockSign == null) {
			lockSign = loadDrawable(R.drawable.sign_lock, false);
		}
		return lockSign;
	}

	public static Drawable getCheckSign() {
		if (checkSign == null) {
			checkSign = loadDrawable(R.drawable.sign_check, false);
		}
		return checkSign;
	}

	/**
	 * Built fresh on each call as a copyable state list: the pressed image covers the pressed and
	 * focused states, the default image every other state.
	 */
	public static Drawable getSpinner() {
		StateListDrawable dr = createStateList(
				loadDrawable(R.drawable.spinner_default, false),
				loadDrawable(R.drawable.spinner_pressed, false), null, null);
		return dr;
	}

	/**
	 * Falls back to black when neither the custom values nor the theme set the key.
	 */
	public static int getColorOrBlack(String key) {
		return getColor(key, "#000000");
	}

	public static int getColor(String key) {
		return getColorOrBlack(key);
	}

	/**
	 * Order: the user's value when a custom theme is active, then the theme property under the
	 * lower-case key, then def. A user value that Color.parseColor rejects is skipped silently,
	 * but a malformed theme value or def throws from parseColor.
	 */
	public static int getColor(String key, String def) {
		String value = customThemeActive ? AppImpl.settings
				.getSkinList().get(indexOfKey(key)) : null;

		if (!TextUtils.isEmpty(value)) {
			try {
				return Color.parseColor(value);
			} catch (Exception e) {
			}
		}

		return parseColor(key, def);
	}

	/**
	 * The raw value of a key: the user's custom theme value when one is set, else the theme's,
	 * else def.
	 */
	public static String getValue(String key, String def) {
		String value = customThemeActive ? AppImpl.settings.getSkinList().get(indexOfKey(key)) : null;
		return TextUtils.isEmpty(value) ? properties.getProperty(key.toLowerCase(), def) : value;
	}

	/**
	 * Whether the theme gives the key a value, e.g. a tint for the popup icons.
	 */
	public static boolean getFlag(String key) {
		return !TextUtils.isEmpty(getValue(key, null));
	}

	/**
	 * OR-ing in 0xFF000000 forces full alpha: a value of #80FF0000 gives 0xFFFF0000.
	 */
	public static int getOpaqueColor(String key, String def) {
		return 0xFF000000 | getColor(key, def);
	}

	/**
	 * The normal and inverse colors are read together on the first call and kept until reset()
	 * sets them back to 0.
	 */
	public static int getGridPrimaryColor(boolean inverse) {
		if (gridPrimaryColor <= 0) {
			gridPrimaryColor = getColor("TEXT_GRID_PRIMARY", "#000000");
			gridPrimaryInverseColor = getColor("TEXT_GRID_PRIMARY_INVERSE",
					"#000000");
		}
		if (inverse) {
			return gridPrimaryInverseColor;
		}
		return gridPrimaryColor;
	}

	/**
	 * Same caching scheme as the primary grid colors, for the secondary text keys.
	 */
	public static int getGridSecondaryColor(boolean inverse) {
		if (gridSecondaryColor <= 0) {
			gridSecondaryColor = getColor("TEXT_GRID_SECONDARY", "#000000");
			gridSecondaryInverseColor = getColor(
					"TEXT_GRID_SECONDARY_INVERSE", "#000000");
		}
		if (inverse) {
			return gridSecondaryInverseColor;
		}
		return gridSecondaryColor;
	}

	/**
	 * A plain state list that shows the popup-list highlight when pressed, focused or selected and
	 * nothing when merely checked, copied through its constant state so each caller gets its own
	 * instance.
	 */
	public static Drawable getHighlightedEmptyDrawable() {
		return copyDrawable(createStateList(emptyDrawable, popupListHighlight,
				emptyDrawable, popupListHighlight, false));
	}

	/**
	 * The template is built once and the bar-highlight setting is read only then, so a change
	 * shows after reset(). Callers get copies because a drawable carries the current state of the
	 * view drawing it.
	 */
	public static Drawable getMainBarButton() {
		if (mainBarButton == null) {
			mainBarButton = createStateList(loadDrawable(R.drawable.bar_button,
					false),
					AppImpl.settings.isBarHighlightDisabled() ? null : loadDrawable(
							R.drawable.bar_main_button_pressed, true), null,
					null, false);
		}
		return copyDrawable(mainBarButton);
	}

	/**
	 * Same scheme as the main bar button, with the action bar's pressed highlight.
	 */
	public static Drawable getActionBarButton() {
		if (actionBarButton == null) {
			actionBarButton = createStateList(loadDrawable(
					R.drawable.bar_button, false),
					AppImpl.settings.isBarHighlightDisabled() ? null : loadDrawable(
							R.drawable.bar_action_button_pressed, true), null,
					null, false);
		}
		return copyDrawable(actionBarButton);
	}

	/**
	 * Not cached: a new state list on each call, with no image in the normal state and the tab
	 * highlight color when pressed or focused, unless bar highlights are disabled.
	 */
	public static Drawable getTabBarButton() {
		return createStateList(
				null,
				AppImpl.settings.isBarHighlightDisabled() ? null : new ColorDrawable(getColor(
						"HIGHLIGHT_BAR_TAB_BUTTONS", "#000000")), null, null,
				false);
	}

	/**
	 * Same scheme as the main bar button, with the tool bar's pressed highlight.
	 */
	public static Drawable getToolBarButton() {
		if (toolBarButton == null) {
			toolBarButton = createStateList(loadDrawable(R.drawable.bar_button,
					false),
					AppImpl.settings.isBarHighlightDisabled() ? null : loadDrawable(
							R.drawable.bar_tool_button_pressed, true), null,
					null, false);
		}
		return copyDrawable(toolBarButton);
	}

	public static Drawable getBarShadowTop() {
		if (barShadowTop == null) {
			barShadowTop = loadDrawable(R.drawable.bar_shadow_top, true);
		}
		return barShadowTop;
	}

	/**
	 * A second instance created from the top shadow, cached apart from getBarShadowTop's own.
	 */
	public static Drawable getBarShadowTopTinted() {
		if (barShadowTopTinted == null) {
			barShadowTopTinted = copyDrawable(getBarShadowTop());
		}
		return barShadowTopTinted;
	}

	/**
	 * A second instance created from the bottom shadow, cached apart from getBarShadowBottom's
	 * own.
	 */
	public static Drawable getBarShadowBottomTinted() {
		if (barShadowBottomTinted == null) {
			barShadowBottomTinted = copyDrawable(getBarShadowBottom());
		}
		return barShadowBottomTinted;
	}

	public static Drawable getBarShadowBottom() {
		if (barShadowBottom == null) {
			barShadowBottom = loadDrawable(R.drawable.bar_shadow_bottom, true);
		}
		return barShadowBottom;
	}

	public static Drawable getBarShadowRight() {
		if (barShadowRight == null) {
			barShadowRight = loadDrawable(R.drawable.bar_shadow_right, true);
		}
		return barShadowRight;
	}

	/**
	 * Copyable state list: a focused text field shows the focused image, which with sacredIfDark
	 * set becomes the empty drawable when an installed theme lacks that file.
	 */
	public static Drawable getEditTextBackground() {
		if (editTextBackground == null) {
			editTextBackground = createStateList(
					loadDrawable(R.drawable.edit_text_default, false),
					loadDrawable(R.drawable.edit_text_focused, true), null,
					null);
		}
		return copyDrawable(editTextBackground);
	}

	/**
	 * The checked state shows the on image; pressed and selected have no entry, so they fall
	 * through to the off image.
	 */
	public static Drawable getCheckBoxBackground() {
		if (checkStates == null) {
			checkStates = createStateList(
					loadDrawable(R.drawable.btn_check_off, false), null,
					loadDrawable(R.drawable.btn_check_on, false), null);
		}
		return copyDrawable(checkStates);
	}

	/**
	 * Same layout as the check box states, with the radio images.
	 */
	public static Drawable getRadioBackground() {
		if (radioStates == null) {
			radioStates = createStateList(
					loadDrawable(R.drawable.btn_radio_off, false), null,
					loadDrawable(R.drawable.btn_radio_on, false), null);
		}
		return copyDrawable(radioStates);
	}

	/**
	 * Only bitmap and nine-patch drawables expose their paint here, so any other type yields null
	 * even if it carries a filter.
	 */
	public static ColorFilter getColorFilter(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getPaint().getColorFilter();
		}

		if (drawable instanceof NinePatchDrawable) {
			return ((NinePatchDrawable) drawable).getPaint().getColorFilter();
		}

		return null;
	}

	/**
	 * Returns false for the listed keys, both the reserved ones and the layout, font and tint
	 * keys, and true for any other name, including names that are not keys at all.
	 */
	public static boolean isCustomKey(String key) {
		switch (key) {
		case "RESERVED28":
		case "RESERVED27":
		case "RESERVED26":
		case "RESERVED25":
		case "RESERVED22":
		case "RESERVED16":
		case "RESERVED15":
		case "RESERVED13":
		case "RESERVED12":
		case "RESERVED11":
		case "RESERVED10":
		case "RESERVED9":
		case "RESERVED8":
		case "RESERVED3":
		case "RESERVED2":
		case "RESERVED5":
			return false;
		case "DATE_MODIFIED":
		case "FULLSCREEN":
		case "FONT_PRIMARY":
		case "FONT_SECONDARY":
		case "FONT_EDITOR":
		case "FONT_HEX":
		case "FONT_POPUP":
		case "FONT_TITLE":
		case "SQUARE_ICONS":
		case "MENU_OVERLAP_ANCHOR":
		case "UPPERCASE_BUTTONS":
		case "BACKGROUND_DIM":
		case "DIALOG_CLOSE_IN_HEADER":
		case "DIALOG_FOOTER_RIGHT":
		case "BOLD_GRID_PRIMARY_TEXT":
		case "TINT_WIDGET_ON":
		case "TINT_WIDGET_OFF":
		case "TINT_NAVIGATION_BAR":
		case "TINT_STATUS_BAR":
		case "TINT_TAB_INDICATOR":
		case "TEXT_EDIT_SELECTION_FOREGROUND":
		case "TEXT_EDIT_SELECTION_BACKGROUND":
		case "TINT_BAR_TAB_ICONS":
		case "BG_BAR_TAB":
		case "TEXT_EDITOR_FOREGROUND":
		case "TINT_POPUP_BG":
		case "TINT_PROGRESS_BAR":
		case "TINT_PROGRESS_TRACK":
		case "BG_PAGE":
		case "HIGHLIGHT_GRID_ITEM":
		case "TINT_GRID_ITEM":
		case "TINT_DIVIDER_SETTINGS":
		case "TINT_DIVIDER_POPUP_LIST":
		case "TINT_DIVIDER_FILES":
		case "TINT_NOTIFICATION_BUTTONS":
		case "TINT_POPUP_ICONS":
		case "TINT_FILE":
		case "TINT_ICON_SIGNS":
		case "TINT_FOLDER":
		case "TINT_POPUP_CONTROLS_PRESSED":
		case "TINT_POPUP_CONTROLS":
		case "TINT_SCROLL_THUMBS":
		case "TINT_PAGE_SEPARATOR":
		case "TINT_TAB_INDICATOR_SELECTED":
		case "TINT_BAR_ACTION_ICONS":
		case "TINT_BAR_TOOLS_ICONS":
		case "TINT_BAR_MAIN_ICONS":
		case "BG_BAR_ACTION":
		case "BG_BAR_TOOLS":
		case "BG_BAR_MAIN":
		case "LIGHT_STATUS_BAR":
			return false;
		default:
			return true;
		}

	}

	/**
	 * Same as loadDrawable(resId, tintIfMissing, false); the result is not a per-caller copy.
	 */
	public static Drawable getDrawable(int resId, boolean tintIfMissing) {
		return loadDrawable(resId, tintIfMissing, false);
	}

	/**
	 * Looks for an <entry>_pressed drawable and, if one exists, returns a state list of the normal
	 * and pressed images; otherwise just the normal image, or the empty drawable on failure.
	 */
	public static Drawable getDrawableOrError(int resId) {
		return loadStateDrawable(resId, false, null);
	}

	/**
	 * The color is formatted to a string by AppUtils.formatColor and parsed back by tintDrawable;
	 * only the normal image is tinted, never a pressed variant.
	 */
	public static Drawable getDrawableTinted(int resId, int color) {
		String key = AppUtils.formatColor(color, true, true);
		return loadStateDrawable(resId, false, key);
	}

	/**
	 * Passes sacredIfDark on, but only for the case where no pressed variant exists.
	 */
	public static Drawable getStatefulDrawable(int resId) {
		return loadStateDrawable(resId, true, null);
	}

	/**
	 * getResourceName returns package:type/entry, so the text after the last slash is the entry
	 * name; for drawable/button_copy the pressed variant is looked up as button_copy_pressed.
	 */
	private static Drawable loadStateDrawable(final int resId,
			boolean sacredIfDark, String tintKey) {
		try {
			String resName = CommonUtils.appContext.getResources()
					.getResourceName(resId);
			resName = resName.substring(resName.lastIndexOf("/") + 1)
					+ "_pressed";

			// loadNamedDrawable returns the shared emptyDrawable when nothing by that name exists,
			// so this identity test means there is no pressed variant.
			Drawable dr2 = loadNamedDrawable(resName);
			if (dr2 == emptyDrawable) {
				if (!TextUtils.isEmpty(tintKey)) {
					return tintDrawable(loadDrawable(resId, false, sacredIfDark),
							tintKey);
				}
				return loadDrawable(resId, false, sacredIfDark);
			}

			// With a pressed variant, sacredIfDark is not passed on; the one pressed image serves
			// the pressed, focused and selected states.
			Drawable dr1 = !TextUtils.isEmpty(tintKey) ? tintDrawable(
					loadDrawable(resId, false, false), tintKey)
					: loadDrawable(resId, false, false);
			return createStateList(dr1, dr2, null, dr2);

		} catch (Throwable e) {
			DebugLog.logDebugFormat("Skins", "ACTION_DRAWABLE",
					PathUtils.describeError(e));
		}
		return emptyDrawable;
	}

	/**
	 * Clears any old filter, then applies the color with SRC_IN, which keeps the drawable's alpha
	 * but replaces its colors; mutate() comes first so the filter stays off other drawables
	 * sharing the same constant state. If setting the filter fails, the drawable is returned
	 * without one.
	 */
	private static Drawable applyColorFilter(Drawable mNormal, int colour) {
		if (null == mNormal) {
			return null;
		}
		try {
			mNormal.clearColorFilter();
		} catch (Throwable e) {
		}
		try {
			mNormal.mutate();
			mNormal.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
		} catch (Exception e) {
			try {
				mNormal.clearColorFilter();
			} catch (Throwable e1) {
			}
		}

		return mNormal;
	}

	/**
	 * With clone set, the drawable is mutated and copied, so tinting leaves the source instance
	 * alone. Without a configured tint, any earlier filter is cleared, so a drawable tinted before
	 * returns to its own colors.
	 */
	private static Drawable applyTint(int resId, Drawable original,
			boolean clone) {
		if (clone) {
			original = copyDrawable(original.mutate());
		}
		// getTintKey returns a color string, not a key name; its second argument is true when no
		// custom theme is active.
		String key = getTintKey(resId, !customThemeActive, clone);
		if (!TextUtils.isEmpty(key)) {
			tintDrawable(original, key);
			return original;
		}
		try {
			original.clearColorFilter();
		} catch (Throwable e) {
		}
		return original;
	}

	// Resolves the tint color configured for a drawable resource
	private static String getTintKey(int resId, boolean custom, boolean clone) {
		String key;
		// Maps the resource to the theme key whose color tints it; a resource not listed here gets
		// no tint.
		switch (resId) {

		case R.drawable.bg_dialog_body:
		case R.drawable.bg_dialog_footer:
		case R.drawable.bg_dialog_header:
		case R.drawable.bg_popup:
			key = "TINT_POPUP_BG";
			break;

		case R.drawable.bg_grid:
		case R.drawable.icon_empty:
			key = "TEXT_GRID_SECONDARY";
			break;

		case R.drawable.btn_check_off:
		case R.drawable.btn_dialog:
		case R.drawable.btn_radio_off:
		case R.drawable.edit_text_default:
		case R.drawable.icon_delete:
		case R.drawable.icon_edit:
		case R.drawable.icon_invisible:
		case R.drawable.icon_visible:
		case R.drawable.spinner_default:
		case R.drawable.toggle_default:
			key = "TINT_POPUP_CONTROLS";
			break;

		case R.drawable.btn_check_on:
		case R.drawable.btn_dialog_pressed:
		case R.drawable.btn_radio_on:
		case R.drawable.edit_text_focused:
		case R.drawable.spinner_pressed:
		case R.drawable.toggle_pressed:
			key = "TINT_POPUP_CONTROLS_PRESSED";
			break;

		case R.drawable.button_bookmark_menu:
		case R.drawable.button_clear:
		case R.drawable.button_overflow_main:
		case R.drawable.button_redo:
		case R.drawable.button_save:
		case R.drawable.button_tasks:
		case R.drawable.button_undo:
		case R.drawable.icon_admin:
		case R.drawable.icon_bookmark:
		case R.drawable.icon_faq:
		case R.drawable.icon_filtered:
		case R.drawable.icon_twitter:
		case R.drawable.icon_xda:
		case R.drawable.sign_arrow_main_bar:
			key = "TINT_BAR_MAIN_ICONS";
			break;

		case R.drawable.button_tab_menu:
			// The tab menu button follows the tab bar tint only while the tab bar is shown, else
			// the main bar tint.
			key = AppImpl.settings.getShowTabBar() ? "TINT_BAR_TAB_ICONS"
					: "TINT_BAR_MAIN_ICONS";
			break;

		case R.drawable.button_add:
		case R.drawable.button_new_tab:
		case R.drawable.button_back_bottom_bar:
		case R.drawable.button_refresh:
		case R.drawable.button_search:
		case R.drawable.button_search_recursively:
		case R.drawable.button_select_all:
		case R.drawable.button_servers:
		case R.drawable.icon_find_clear:
		case R.drawable.icon_find_match:
			// With AppImpl.mainBarOnly set these take the main bar icon tint, otherwise the tools
			// bar icon tint.
			key = AppImpl.mainBarOnly ? "TINT_BAR_MAIN_ICONS"
					: "TINT_BAR_TOOLS_ICONS";
			break;

		case R.drawable.button_copy:
		case R.drawable.button_delete:
		case R.drawable.button_down:
		case R.drawable.button_info:
		case R.drawable.button_move:
		case R.drawable.button_overflow_action:
		case R.drawable.button_rename:
		case R.drawable.button_replace:
		case R.drawable.button_share:
		case R.drawable.button_up:
		case R.drawable.sign_arrow_action_bar:
			key = "TINT_BAR_ACTION_ICONS";
			break;

		case R.drawable.button_sort_date_newer:
		case R.drawable.button_sort_date_older:
		case R.drawable.button_sort_name_az:
		case R.drawable.button_sort_name_za:
		case R.drawable.button_sort_size_bigger:
		case R.drawable.button_sort_size_smaller:
		case R.drawable.button_sort_type_asc:
		case R.drawable.button_sort_type_desc:
		case R.drawable.button_view_grid_detailed:
		case R.drawable.button_view_grid_extra_large:
		case R.drawable.button_view_grid_large:
		case R.drawable.button_view_list:
		case R.drawable.button_view_list_cleared:
		case R.drawable.button_view_list_columned:
		case R.drawable.button_view_list_detailed:
		case R.drawable.icon_folder:
		case R.drawable.icon_folder_opened:
		case R.drawable.icon_storage:
			// The clone flag selects the popup icon tint; without it the same icons take a bar
			// icon tint chosen as above.
			if (clone) {
				key = "TINT_POPUP_ICONS";
			} else {
				key = AppImpl.mainBarOnly ? "TINT_BAR_MAIN_ICONS"
						: "TINT_BAR_TOOLS_ICONS";
			}
			break;

		case R.drawable.icon_arrow_down:
		case R.drawable.icon_arrow_left:
		case R.drawable.icon_arrow_right:
		case R.drawable.icon_arrow_up:
		case R.drawable.icon_cancel:
		case R.drawable.icon_drag_handle:
		case R.drawable.icon_swipe_delete:
		case R.drawable.icon_swipe_edit:
			key = "TINT_POPUP_ICONS";
			break;

		case R.drawable.file_icon_7z:
		case R.drawable.file_icon_apk:
		case R.drawable.file_icon_archive:
		case R.drawable.file_icon_audio:
		case R.drawable.file_icon_auto:
		case R.drawable.file_icon_default:
		case R.drawable.file_icon_doc:
		case R.drawable.file_icon_drawer_all_files:
		case R.drawable.file_icon_drawer_apps_all:
		case R.drawable.file_icon_drawer_bt:
		case R.drawable.file_icon_drawer_folder:
		case R.drawable.file_icon_drawer_ftp:
		case R.drawable.file_icon_drawer_root:
		case R.drawable.file_icon_drawer_sd:
		case R.drawable.file_icon_drawer_sftp:
		case R.drawable.file_icon_drawer_smb:
		case R.drawable.file_icon_drawer_trash:
		case R.drawable.file_icon_drawer_usb:
		case R.drawable.file_icon_drawer_webdav:
		case R.drawable.file_icon_encrypted:
		case R.drawable.file_icon_epub:
		case R.drawable.file_icon_excel:
		case R.drawable.file_icon_font:
		case R.drawable.file_icon_image:
		case R.drawable.file_icon_key:
		case R.drawable.file_icon_markup:
		case R.drawable.file_icon_pdf:
		case R.drawable.file_icon_playlist:
		case R.drawable.file_icon_ppoint:
		case R.drawable.file_icon_rar:
		case R.drawable.file_icon_raw:
		case R.drawable.file_icon_read:
		case R.drawable.file_icon_script:
		case R.drawable.file_icon_swf:
		case R.drawable.file_icon_sym:
		case R.drawable.file_icon_system:
		case R.drawable.file_icon_theme:
		case R.drawable.file_icon_torrent:
		case R.drawable.file_icon_video:
			key = "TINT_FILE";
			break;

		case R.drawable.folder:
			key = "TINT_FOLDER";
			break;

		case R.drawable.grid_column_divider:
			key = "TINT_DIVIDER_FILES";
			break;

		case R.drawable.grid_item_bg_default:
			key = "TINT_GRID_ITEM";
			break;

		case R.drawable.grid_item_bg_pressed:
			key = "HIGHLIGHT_GRID_ITEM";
			break;

		case R.drawable.handle_left:
		case R.drawable.handle_middle:
		case R.drawable.handle_right:
		case R.drawable.scroll_horizontal:
		case R.drawable.scroll_thumb_editor:
		case R.drawable.scroll_thumb_grid:
		case R.drawable.scroll_thumb_list:
		case R.drawable.toast_frame:
			key = "TINT_SCROLL_THUMBS";
			break;

		case R.drawable.icon_widget_server_off:
			key = "TINT_WIDGET_OFF";
			break;
		case R.drawable.icon_widget_server_on:
			key = "TINT_WIDGET_ON";
			break;

		case R.drawable.ntf_cancel:
		case R.drawable.ntf_next:
		case R.drawable.ntf_pause:
		case R.drawable.ntf_prev:
		case R.drawable.ntf_resume:
		case R.drawable.ntf_settings:
		case R.drawable.ntf_stop:
			key = "TINT_NOTIFICATION_BUTTONS";
			break;

		case R.drawable.page_section_divider:
			key = "TINT_DIVIDER_SETTINGS";
			break;

		case R.drawable.page_separator:
			key = "TINT_PAGE_SEPARATOR";
			break;

		case R.drawable.popup_list_divider:
			key = "TINT_DIVIDER_POPUP_LIST";
			break;

		case R.drawable.progress_front:
		case R.drawable.progress_handle:
			key = "TINT_PROGRESS_BAR";
			break;
		case R.drawable.progress_track:
		case R.drawable.scroll_track_grid:
			key = "TINT_PROGRESS_TRACK";
			break;

		case R.drawable.sign_apk:
		case R.drawable.sign_archive:
		case R.drawable.sign_audio:
		case R.drawable.sign_bookmark:
		case R.drawable.sign_check:
		case R.drawable.sign_document:
		case R.drawable.sign_encfs:
		case R.drawable.sign_image:
		case R.drawable.sign_lock:
		case R.drawable.sign_pin:
		case R.drawable.sign_sym:
		case R.drawable.sign_video:
			key = "TINT_ICON_SIGNS";
			break;

		case R.drawable.tab_indicator_default:
			key = "TINT_TAB_INDICATOR";
			break;
		case R.drawable.tab_indicator_selected:
			key = "TINT_TAB_INDICATOR_SELECTED";
			break;

		default:
			key = null;
			break;
		}

		String value = null;
		// When custom is false the skin list is read first; an empty or missing user value falls
		// back to the theme property under the lower-case key. Example: button_copy with no user
		// value returns the property tint_bar_action_icons, or null if the theme lacks it.
		if (key != null) {
			if (!custom) {
				value = AppImpl.settings.getSkinList().get(
						indexOfKey(key));
			}
			if (TextUtils.isEmpty(value)) {
				return properties.getProperty(key.toLowerCase(), null);
			}
		}
		return value;
	}

	/**
	 * Parses the color string and applies it through applyColorFilter; a string Color.parseColor
	 * rejects leaves the drawable with no filter at all. The drawable is changed in place and also
	 * returned.
	 */
	private static Drawable tintDrawable(Drawable _drawable, String color) {
		if (null == _drawable) {
			return null;
		}
		try {
			_drawable.clearColorFilter();
		} catch (Throwable e) {
		}
		try {
			_drawable = applyColorFilter(_drawable, Color.parseColor(color));
		} catch (Exception e) {
			try {
				_drawable.clearColorFilter();
			} catch (Throwable e1) {
			}
		}
		return _drawable;
	}

	/**
	 * Position in the getKeyNames order, or -1 for an unknown name; this position indexes the
	 * settings skin list.
	 */
	public static int indexOfKey(String key) {
		return keys.indexOf(key);
	}

	/**
	 * Maps bar, bar-highlight and page background resources to keys whose value is a plain color.
	 * Returns the parsed color, or the marker 0x003E9 when the resource has no such key or no
	 * valid value is set; loadDrawable tests for that marker to decide between a ColorDrawable and
	 * an image.
	 */
	private static int getResourceColor(int resId, boolean bypassUser) {
		String key = null;
		switch (resId) {

		case R.drawable.bar_tab:
			key = "BG_BAR_TAB";
			break;

		case R.drawable.bar_main:
			key = "BG_BAR_MAIN";
			break;

		case R.drawable.bar_main_button_pressed:
			key = "HIGHLIGHT_BAR_MAIN_BUTTONS";
			break;

		case R.drawable.bar_tools:
			key = "BG_BAR_TOOLS";
			break;

		case R.drawable.bar_action:
		case R.drawable.bar_bottom_actions:
			key = "BG_BAR_ACTION";
			break;

		case R.drawable.bar_tool_button_pressed:
			key = "HIGHLIGHT_BAR_TOOL_BUTTONS";
			break;

		case R.drawable.bar_action_button_pressed:
			key = "HIGHLIGHT_BAR_ACTION_BUTTONS";
			break;

		case R.drawable.bg_page:
			key = "BG_PAGE";
			break;
		}

		if (key != null) {
			// bypassUser skips the skin list; loadDrawable passes true when no custom theme is
			// active.
			String value = bypassUser ? null : AppImpl.settings
					.getSkinList().get(indexOfKey(key));
			if (TextUtils.isEmpty(value)) {
				value = properties.getProperty(key.toLowerCase(), null);
			}
			if (!TextUtils.isEmpty(value)) {
				try {
					return Color.parseColor(value);
				} catch (Exception e) {
				}
			}
		}
		return 0x003E9;
	}

	/**
	 * Reads only the theme properties, never the skin list. A missing key with a null def returns
	 * the marker 0x003E9, and an unparsable value throws from Color.parseColor.
	 */
	public static int parseColor(String key, String def) {
		String value = properties.getProperty(key.toLowerCase(), def);
		if (value == null) {
			return 0x003E9;
		}
		return Color.parseColor(value);
	}

	/**
	 * The second color applies in every active state and the first only otherwise; grid text, for
	 * example, uses its inverse color while an item is pressed, focused, checked or selected.
	 */
	public static ColorStateList createTextColorList(int normal, int pressed) {
		return createColorStateList(normal, pressed, pressed, pressed, pressed);
	}

	/**
	 * Cached until reset(), like the other three text color lists below.
	 */
	public static ColorStateList getPopupPrimaryTextColors() {
		if (popupPrimaryTextColors == null) {
			popupPrimaryTextColors = createTextColorList(
					Theme.getColor("TEXT_POPUP_PRIMARY", "#000000"),
					getColor("TEXT_POPUP_PRIMARY_INVERSE", "#000000"));
		}
		return popupPrimaryTextColors;
	}

	public static ColorStateList getPopupSecondaryTextColors() {
		if (popupSecondaryTextColors == null) {
			popupSecondaryTextColors = createTextColorList(
					Theme.getColor("TEXT_POPUP_SECONDARY", "#000000"),
					getColor("TEXT_POPUP_SECONDARY_INVERSE", "#000000"));
		}
		return popupSecondaryTextColors;
	}

	public static ColorStateList getGridTextColors() {
		if (gridTextColors == null) {
			gridTextColors = createTextColorList(
					Theme.getColor("TEXT_GRID_PRIMARY", "#000000"),
					getColor("TEXT_GRID_PRIMARY_INVERSE", "#000000"));
		}
		return gridTextColors;
	}

	public static ColorStateList getButtonTextColors() {
		if (buttonTextColors == null) {
			buttonTextColors = createTextColorList(
					Theme.getColor("TEXT_BUTTON", "#000000"),
					getColor("TEXT_BUTTON_INVERSE", "#000000"));
		}
		return buttonTextColors;
	}

	/**
	 * Not cached; the pressed color comes from TEXT_LINK_PRESSED.
	 */
	public static ColorStateList getLinkColors() {
		return createTextColorList(
				Theme.getColor("TEXT_LINK", "#000000"),
				Theme.getColor("TEXT_LINK_PRESSED", "#000000"));
	}

	public static int getBarMainPrimaryColor() {
		return Theme.getColor("TEXT_BAR_MAIN_PRIMARY", "#000000");
	}

	public static int getBarMainSecondaryColor() {
		return Theme.getColor("TEXT_BAR_MAIN_SECONDARY", "#000000");
	}

	/**
	 * Drops cached colors, drawables and color lists so the next getter call rebuilds them from
	 * the current theme and settings. The popup highlight, pressed-control tint, empty drawable,
	 * flags and fonts are not touched here; reload handles those.
	 */
	public static void reset() {
		gridPrimaryColor = gridPrimaryInverseColor = gridSecondaryColor = gridSecondaryInverseColor = 0;
		gridBackground = gridItemBackground = dimOverlay = gridItemPressed = bookmarkIcon = filteredIcon = adminIcon = bookmarkSign = pinSign = videoThumbSign = lockSign = checkSign = null;
		popupSecondaryTextColors = popupPrimaryTextColors = gridTextColors = buttonTextColors = null;
		checkStates = radioStates = null;
		mainBarButton = actionBarButton = toolBarButton = dialogButton = emptyIcon = tabIndicatorSelected = tabIndicatorDefault = mainBarBg = actionBarBg = toolsBarBg = bottomActionsBg = frameIcons = apkIcon = reservedDrawable = audioIcon = videoIcon = imageIcon = editTextBackground = barShadowTop = barShadowBottom = barShadowRight = barShadowTopTinted = barShadowBottomTinted = null;
	}

	/**
	 * Takes the pooled instance and leaves the slot empty, or makes a new one when another caller
	 * holds it, so concurrent decodes never share a TypedValue.
	 */
	private static TypedValue acquireTypedValue() {
		TypedValue tv = null;
		synchronized (lock) {
			if (pooledValue != null) {
				tv = pooledValue;
				pooledValue = null;
			}
		}
		if (tv == null) {
			tv = new TypedValue();
		}
		return tv;
	}

	/**
	 * Puts the value back only when the slot is empty; any extra instance is simply dropped.
	 */
	private static void releaseTypedValue(TypedValue value) {
		synchronized (lock) {
			if (pooledValue == null) {
				pooledValue = value;
			}
		}
	}

	public static Typeface resolveTypeface(Typeface original) {
		// Typeface from FONT_EDITOR, if the theme sets one
		return editorFont != null ? editorFont : original;
	}

	/** A folder theme's file is read directly from its path, any other through the theme's source. */
	private static InputStream openEntry(ThemeEntry entry) throws IOException {
		return themeSource instanceof FileSystemProvider ? new FileInputStream(entry.path)
				: themeSource.openStream(entry.source, 0L);
	}

	/**
	 * A cached entry is returned as a copy so each caller gets its own instance. Otherwise the
	 * file is decoded by its extension and the result stored in the entry for later calls; an
	 * extension not handled here yields null.
	 */
	private static Drawable decodeEntry(ThemeEntry entry) {
		final TypedValue tv = acquireTypedValue();
		InputStream stream = null;
		Drawable drawable = null;
		try {
			// The theme density goes into the TypedValue that createFromResourceStream reads to
			// scale decoded bitmaps.
			tv.density = density;
			if (entry.drawable != null) {
				drawable = copyDrawable(entry.drawable);
			} else {
				stream = openEntry(entry);
				if (entry.path.endsWith(".xml")) {
					drawable = Drawable.createFromStream(stream,
							PathUtils.getFileName(entry.path));
				} else if (entry.path.endsWith(".svg")) {
					SvgBuilder svgBuilder = new SvgBuilder();
					svgBuilder.input = stream;
					SvgDocument svgDoc = svgBuilder.build();
					// Falls back to a drawable over the recorded picture when the SVG build
					// produced no drawable.
					if (svgDoc.drawable == null) {
						svgDoc.drawable = new PictureDrawable(svgDoc.picture);
					}
					drawable = svgDoc.drawable;
				} else if (entry.path.endsWith("/folder.9.png")) {
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(stream);
						// A bitmap without a compiled nine-patch chunk is treated as a raw
						// nine-patch: its border is trimmed and NinePatchBuilder computes the
						// chunk. If the builder yields no bitmap, drawable stays null.
						if (bitmap.getNinePatchChunk() == null) {
							bitmap = ImageUtils.trimBorder(bitmap);
							NinePatchBuilder builder = new NinePatchBuilder(
									CommonUtils.appContext.getResources(),
									bitmap);
							byte[] chunk = builder.toByteArray();
							NinePatch np;
							if (builder.bitmap != null) {
								np = new NinePatch(builder.bitmap, chunk, null);
							} else {
								np = null;
							}
							if (np != null) {
								drawable = new NinePatchDrawable(
										builder.resources, np);
							}
						} else {
							// decodeStream has consumed the stream, so it is reopened for the
							// resource-stream decode.
							CommonUtils.closeQuietly(stream);
							stream = openEntry(entry);
							drawable = Drawable.createFromResourceStream(
									CommonUtils.appContext.getResources(), tv,
									stream, entry.path);
						}
					} catch (Throwable e) {
						// Failures in the folder branch are only logged; drawable stays null and
						// nothing is cached.
						DebugLog.logErrorTag("Skins",
								PathUtils.getErrorMessage(e));
					}
				} else if (entry.path.endsWith(".png")) {
					drawable = Drawable.createFromResourceStream(
							CommonUtils.appContext.getResources(), tv, stream,
							entry.path);
				}

				if (drawable != null) {
					entry.drawable = drawable;
				}
			}
		} catch (Throwable e) {
			// Any other failure becomes Resources.NotFoundException, which loadNamedDrawable
			// catches directly and loadDrawable catches as an Exception.
			throw new Resources.NotFoundException();
		} finally {
			CommonUtils.closeQuietly(stream);
			// The TypedValue goes back to the pool even when decoding fails.
			releaseTypedValue(tv);
		}

		return drawable;
	}

	/**
	 * The back layer is inset by SizeUtils.size2 at top and bottom, so the track is thinner than
	 * the bar. The front is clipped from the left by its level: at level 5000 of 10000 its left
	 * half shows. The front is listed last so it draws over the track.
	 */
	public static Drawable createClippedLayer(Drawable front, Drawable back) {
		back = new InsetDrawable(back, 0, SizeUtils.size2, 0, SizeUtils.size2);
		front = new ClipDrawable(front, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);

		return new LayerDrawable(new Drawable[] { back, front });
	}

	/**
	 * Built fresh on each call from the theme's progress front and track.
	 */
	public static Drawable getProgressDrawable() {
		return createClippedLayer(
				loadDrawable(R.drawable.progress_front, false, false),
				loadDrawable(R.drawable.progress_track, false, false));
	}

	/**
	 * A progress drawable whose front is the given drawable; both layers are drawn as a bar of the
	 * given height, centred vertically in the view.
	 */
	public static Drawable getProgressDrawable(Drawable front, int height) {
		LayerDrawable layers = (LayerDrawable) createClippedLayer(front,
				loadDrawable(R.drawable.progress_track, false, false));
		// Applies the same gravity and height to both layers, the inset track and the clipped
		// front.
		for (int i = 0; i < layers.getNumberOfLayers(); i++) {
			layers.setLayerGravity(i, Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL);
			layers.setLayerHeight(i, height);
		}
		return layers;
	}

	/**
	 * The background with a one-pixel divider line along its top edge.
	 */
	public static Drawable getBorderedDrawable(Drawable background) {
		// The color layer fills the bounds and the background is inset one pixel from the top,
		// leaving that row in the TINT_DIVIDER_FILES color, which falls back to black.
		return new LayerDrawable(new Drawable[] { new ColorDrawable(getColor("TINT_DIVIDER_FILES")),
				new InsetDrawable(background, 0, 1, 0, 0) });
	}

	/**
	 * A ThemeStateListDrawable is rebuilt child by child; other drawables come from their constant
	 * state. A drawable without a constant state is returned as is, so the caller then shares the
	 * original instance.
	 */
	public static Drawable copyDrawable(Drawable original) {
		if (original instanceof ThemeStateListDrawable) {
			return ((ThemeStateListDrawable) original).copy();
		}

		Drawable.ConstantState cs = original.getConstantState();
		if (cs != null) {
			return cs.newDrawable();
		}
		return original;
	}

	/**
	 * Defaults to a copyable ThemeStateListDrawable.
	 */
	private static StateListDrawable createStateList(Drawable normal,
			Drawable pressed, Drawable checked, Drawable selected) {
		return createStateList(normal, pressed, checked, selected, true);
	}

	/**
	 * addState order sets priority, since the first state set a view matches wins; the empty set
	 * is added last as the catch-all normal image. The pressed image also serves the focused
	 * state. With copy set, the result is a ThemeStateListDrawable, which copyDrawable can rebuild
	 * and which tints itself on state changes.
	 */
	public static StateListDrawable createStateList(Drawable normal,
			Drawable pressed, Drawable checked, Drawable selected, boolean copy) {
		StateListDrawable result = copy ? new ThemeStateListDrawable()
				: new StateListDrawable();
		if (pressed != null) {
			result.addState(new int[] { android.R.attr.state_pressed }, pressed);
			result.addState(new int[] { android.R.attr.state_focused }, pressed);
		}
		if (checked != null) {
			result.addState(new int[] { android.R.attr.state_checked }, checked);
		}
		if (selected != null) {
			result.addState(new int[] { android.R.attr.state_selected },
					selected);
		}
		result.addState(new int[] {}, normal);
		return result;
	}

	/**
	 * Looks a drawable up by entry name: in the theme's index when a theme source exists,
	 * otherwise among the app's drawable resources through getIdentifier. Returns the shared
	 * emptyDrawable when nothing is found; only NotFoundException is caught here.
	 */
	private static Drawable loadNamedDrawable(String name) {
		try {
			if (themeSource != null) {
				ThemeEntry entry = entries.get(name);
				if (entry != null) {
					return decodeEntry(entry);
				}
			} else {
				int resId = CommonUtils.appContext.getResources()
						.getIdentifier(name, "drawable", AppImpl.getAppPackageName());
				if (resId != 0) {
					return ViewTinter.tint(CommonUtils.appContext, resId);
				}
			}
		} catch (Resources.NotFoundException e) {
		}
		return emptyDrawable;
	}

	public static Drawable loadDrawable(int resId, boolean sacredIfDark) {
		return loadDrawable(resId, sacredIfDark, false);
	}

	/**
	 * Order: a resource mapped to a plain color becomes an untinted ColorDrawable; then the
	 * installed theme's file for the entry name, decoded and tinted; then, with sacredIfDark set,
	 * the empty drawable through applyTint in place of the built-in image; last the built-in
	 * resource, tinted. An id of 0 or below gives null, and a missing built-in resource gives
	 * emptyDrawable.
	 */
	public static Drawable loadDrawable(int resId, boolean sacredIfDark,
			boolean clone) {
		if (resId <= 0) {
			return null;
		}

		int dc = getResourceColor(resId, !customThemeActive);
		if (dc != 0x003E9) {
			return new ColorDrawable(dc);
		}

		Resources res = CommonUtils.appContext.getResources();
		if (themeSource != null) {
			try {
				String resName = res.getResourceName(resId);
				resName = resName.substring(resName.lastIndexOf('/') + 1);
				ThemeEntry entry = entries.get(resName);
				if (entry != null) {
					Drawable drawable = decodeEntry(entry);
					return applyTint(resId, drawable, clone);
				}
				// Reached only when the theme has no file for this entry; the built-in image is
				// then skipped.
				if (sacredIfDark) {
					return applyTint(resId, emptyDrawable, clone);
				}
			} catch (Exception e) {
				// A failure in the theme lookup is logged and falls through to the built-in
				// resource.
				DebugLog.logErrorTag("Skins", PathUtils.getErrorMessage(e));
			}
		}

		try {
			return applyTint(resId,
					ViewTinter.tint(CommonUtils.appContext, resId), clone);
		} catch (Resources.NotFoundException e) {
			return emptyDrawable;
		}
	}

	/**
	 * Reads an animation XML from the theme directory; the stream is closed even when parsing
	 * throws.
	 */
	private static Animation loadAnimation(File source) throws IOException,
			XmlPullParserException {
		InputStream stream = null;
		Animation animation = null;
		try {
			stream = FileSystemProvider.openInputStream(source, 0L);
			XmlPullParser parser = xmlParserFactory.newPullParser();
			parser.setInput(stream, Charsets.UTF8.name());
			// Xml.asAttributeSet reads from the live parser, so each animation constructor sees
			// the attributes of the tag being parsed at that moment.
			AttributeSet set = Xml.asAttributeSet(parser);
			animation = parseAnimation(CommonUtils.appContext, parser, null,
					set);
		} finally {
			CommonUtils.closeQuietly(stream);
		}
		return animation;
	}

	/**
	 * Passing false asks loadAnimationOrInterpolator for an interpolator instead of an animation.
	 */
	public static Interpolator getInterpolator(int resId) {
		return (Interpolator) loadAnimationOrInterpolator(resId, false);
	}

	/**
	 * Walks the elements below the starting depth until the matching end tag or the end of the
	 * document. A set gets a new AnimationSet whose children are parsed into it by recursion, and
	 * each element is added to parent when there is one. The value returned is the last element
	 * read at this level; an unknown tag throws, which loadAnimationOrInterpolator turns into a
	 * fall back to the built-in animation.
	 */
	private static Animation parseAnimation(Context context,
			XmlPullParser parser, AnimationSet parent, AttributeSet attrs)
			throws IOException, XmlPullParserException {
		int depth = parser.getDepth();
		Animation animation = null;

		while (true) {
			int type = parser.next();
			if ((type == XmlPullParser.END_TAG && parser.getDepth() <= depth)
					|| type == XmlPullParser.END_DOCUMENT) {
				break;
			}

			if (type != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name.equals("set")) {
				animation = new AnimationSet(context, attrs);
				parseAnimation(context, parser, (AnimationSet) animation, attrs);
			} else if (name.equals("alpha")) {
				animation = new AlphaAnimation(context, attrs);
			} else if (name.equals("scale")) {
				animation = new ScaleAnimation(context, attrs);
			} else if (name.equals("rotate")) {
				animation = new RotateAnimation(context, attrs);
			} else if (name.equals("translate")) {
				animation = new TranslateAnimation(context, attrs);
			} else {
				throw new RuntimeException("Unknown animation name: "
						+ parser.getName());
			}

			if (parent != null) {
				parent.addAnimation(animation);
			}
		}
		return animation;
	}

	/**
	 * Tints with SRC_IN through applyColorFilter, replacing any tint loadDrawable applied; null
	 * only for an id of 0 or below.
	 */
	public static Drawable getTintedDrawable(int resId, int tint) {
		Drawable dr = loadDrawable(resId, false);
		if (dr != null) {
			return applyColorFilter(dr, tint);
		}
		return null;
	}

	/**
	 * getDrawable(resId, false) ends in the same loadDrawable call as the method above, so both
	 * return the same kind of result.
	 */
	public static Drawable getTintedDrawable2(int resId, int tint) {
		Drawable dr = getDrawable(resId, false);
		if (dr != null) {
			return applyColorFilter(dr, tint);
		}
		return null;
	}

	/**
	 * Only bitmap drawables are rotated, by 90 degrees into a new bitmap, and tinted as the editor
	 * scroll thumb; any other type gives null.
	 */
	public static Drawable getRotatedDrawable(Drawable dr) {
		if (dr instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) dr).getBitmap();
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			dr = new BitmapDrawable(CommonUtils.appContext.getResources(),
					ImageUtils.transformBitmap(bitmap, matrix));
			return applyTint(R.drawable.scroll_thumb_editor, dr, false);
		}
		return null;
	}

	/**
	 * Each known tag replaces the result, so the last interpolator element in the file wins.
	 * Before Lollipop a pathInterpolator tag is skipped, leaving any earlier result or null. An
	 * unknown tag throws.
	 */
	private static Interpolator loadInterpolator(File source)
			throws IOException, XmlPullParserException {
		InputStream stream = null;
		BaseInterpolator animation = null;
		try {
			stream = FileSystemProvider.openInputStream(source, 0L);
			XmlPullParser parser = xmlParserFactory.newPullParser();
			parser.setInput(stream, Charsets.UTF8.name());
			Context context = CommonUtils.appContext;
			int depth = parser.getDepth();

			while (true) {
				int type = parser.next();
				if ((type == XmlPullParser.END_TAG && parser.getDepth() <= depth)
						|| type == XmlPullParser.END_DOCUMENT) {
					break;
				}

				if (type != XmlPullParser.START_TAG) {
					continue;
				}

				AttributeSet attrs = Xml.asAttributeSet(parser);
				String name = parser.getName();
				if (name.equals("linearInterpolator")) {
					animation = new LinearInterpolator();
				} else if (name.equals("accelerateInterpolator")) {
					animation = new AccelerateInterpolator(context, attrs);
				} else if (name.equals("decelerateInterpolator")) {
					animation = new DecelerateInterpolator(context, attrs);
				} else if (name.equals("accelerateDecelerateInterpolator")) {
					animation = new AccelerateDecelerateInterpolator();
				} else if (name.equals("cycleInterpolator")) {
					animation = new CycleInterpolator(context, attrs);
				} else if (name.equals("anticipateInterpolator")) {
					animation = new AnticipateInterpolator(context, attrs);
				} else if (name.equals("overshootInterpolator")) {
					animation = new OvershootInterpolator(context, attrs);
				} else if (name.equals("anticipateOvershootInterpolator")) {
					animation = new AnticipateOvershootInterpolator(context,
							attrs);
				} else if (name.equals("bounceInterpolator")) {
					animation = new BounceInterpolator();
				} else if (name.equals("pathInterpolator")) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						animation = new PathInterpolator(context, attrs);
					}
				} else {
					throw new RuntimeException("Unknown interpolator name: "
							+ parser.getName());
				}
			}
		} finally {
			CommonUtils.closeQuietly(stream);
		}
		return animation;
	}

	/**
	 * With a theme source, the file anim/<entry>.xml under the theme directory is tried first; any
	 * failure there, such as a missing file or an unknown tag, is swallowed and the built-in
	 * resource is loaded through AnimationUtils. The result is an Animation when animation is
	 * true, else an Interpolator.
	 */
	private static Object loadAnimationOrInterpolator(int resId,
			boolean animation) {
		if (resId <= 0) {
			return null;
		}

		Resources res = CommonUtils.appContext.getResources();
		if (themeSource != null) {
			try {
				String resName = res.getResourceName(resId);
				resName = resName.substring(resName.lastIndexOf("/") + 1);
				File source = new File(themeDir, "/anim/" + resName + ".xml");
				if (animation) {
					return loadAnimation(source);
				} else {
					return loadInterpolator(source);
				}
			} catch (Exception e) {
			}
		}

		if (animation) {
			return AnimationUtils.loadAnimation(CommonUtils.appContext, resId);
		}
		return AnimationUtils.loadInterpolator(CommonUtils.appContext, resId);
	}

	public static Animation getButtonsAnimation() {
		return (Animation) loadAnimationOrInterpolator(R.anim.buttons, true);
	}

	public static InputStream openThemeStream(String path) throws IOException {
		return openStream(path);
	}

	/**
	 * A file at path inside the theme directory wins; otherwise the path is opened from the app
	 * assets, which throws IOException when no such asset exists.
	 */
	private static InputStream openStream(String path) throws IOException {
		if (themeSource != null) {
			try {
				File source = new File(themeDir, path);
				if (source.exists()) {
					return FileSystemProvider.openInputStream(source, 0L);
				}
			} catch (Exception e) {
			}
		}
		return CommonUtils.appContext.getAssets().open(path);
	}

	/**
	 * ColorStateList takes the first state set a view matches, so pressed outranks focused,
	 * checked and selected, and the empty set listed last supplies the normal color.
	 */
	private static ColorStateList createColorStateList(int normal, int pressed,
			int focused, int selected, int checked) {
		return new ColorStateList(new int[][] {
				new int[] { android.R.attr.state_pressed },
				new int[] { android.R.attr.state_focused },
				new int[] { android.R.attr.state_checked },
				new int[] { android.R.attr.state_selected }, new int[] {} },
				new int[] { pressed, focused, checked, selected, normal });
	}

	public static Bitmap loadBitmap(int resId) {
		return loadBitmap(resId, null);
	}

	/**
	 * Same as loadBitmap(resId): a theme file when present, else the built-in resource, tinted
	 * either way.
	 */
	public static Bitmap getIcon(int resId) {
		return loadBitmap(resId);
	}

	/**
	 * Launcher icons are not themed or tinted.
	 */
	public static Bitmap getMipmap(int resId) {
		return BitmapFactory.decodeResource(CommonUtils.appContext.getResources(), resId);
	}

	/**
	 * The drawable, with a copy tinted in the pressed-control color for the pressed state.
	 */
	public static Drawable getPressedDrawable(Drawable normal) {
		return createStateList(normal, applyColorFilter(copyDrawable(normal), getColor("TINT_POPUP_CONTROLS_PRESSED", "#000000")), null, null);
	}

	/**
	 * getTintKey gives a color string here; a value Color.parseColor rejects leaves the bitmap
	 * untinted.
	 */
	private static Bitmap tintBitmap(int resId, Bitmap original) {
		String key = getTintKey(resId, !customThemeActive, false);
		if (!TextUtils.isEmpty(key)) {
			try {
				return ImageUtils.tintBitmap(original, Color.parseColor(key));
			} catch (Exception e) {
				return original;
			}
		}
		return original;
	}

	/**
	 * The theme file is tried first, decoded with the given options; no entry, a failed decode or
	 * a null bitmap falls back to the built-in resource. Both paths are tinted by resource id, and
	 * an id of 0 or below gives null.
	 */
	public static Bitmap loadBitmap(int resId, BitmapFactory.Options options) {
		if (resId <= 0) {
			return null;
		}

		Resources res = CommonUtils.appContext.getResources();
		if (themeSource != null) {
			try {
				String resName = res.getResourceName(resId);
				resName = resName.substring(resName.lastIndexOf("/") + 1);
				ThemeEntry entry = entries.get(resName);
				if (entry != null) {
					// Decodes the theme file, then tints the bitmap.
					Bitmap bitmap;
					InputStream stream = openEntry(entry);
					try {
						bitmap = BitmapFactory.decodeStream(stream, null, options);
					} finally {
						CommonUtils.closeQuietly(stream);
					}
					if (bitmap != null) {
						return tintBitmap(resId, bitmap);
					}
				}
			} catch (Exception e) {
			}
		}

		return tintBitmap(
				resId,
				BitmapFactory.decodeResource(CommonUtils.appContext
						.getResources(), resId, options));
	}

	/**
	 * True only for the keys listed here; any other name, including an unknown one, gives false.
	 */
	public static boolean isTintKey(String key) {
		switch (key) {
		case "BG_BAR_MAIN":
		case "BG_BAR_TOOLS":
		case "BG_BAR_ACTION":
		case "TINT_BAR_MAIN_ICONS":
		case "TINT_BAR_TOOLS_ICONS":
		case "TINT_BAR_ACTION_ICONS":
		case "TINT_TAB_INDICATOR_SELECTED":
		case "TINT_PAGE_SEPARATOR":
		case "TINT_SCROLL_THUMBS":
		case "TINT_POPUP_CONTROLS":
		case "TINT_POPUP_CONTROLS_PRESSED":
		case "TINT_FOLDER":
		case "TINT_ICON_SIGNS":
		case "TINT_FILE":
		case "TINT_POPUP_ICONS":
		case "TINT_NOTIFICATION_BUTTONS":
		case "TINT_DIVIDER_FILES":
		case "TINT_DIVIDER_POPUP_LIST":
		case "TINT_DIVIDER_SETTINGS":
		case "TINT_GRID_ITEM":
		case "HIGHLIGHT_GRID_ITEM":
		case "BG_PAGE":
		case "TINT_PROGRESS_TRACK":
		case "TINT_PROGRESS_BAR":
		case "TINT_POPUP_BG":
		case "TEXT_EDITOR_FOREGROUND":
		case "BG_BAR_TAB":
		case "TINT_BAR_TAB_ICONS":
		case "TEXT_EDIT_SELECTION_BACKGROUND":
		case "TEXT_EDIT_SELECTION_FOREGROUND":
		case "TINT_TAB_INDICATOR":
		case "TINT_STATUS_BAR":
		case "TINT_NAVIGATION_BAR":
		case "TINT_WIDGET_OFF":
		case "TINT_WIDGET_ON":
			return true;
		}
		return false;
	}

	/**
	 * getKeyNames returns a new array on each call, so sorting it leaves the indexed order of keys
	 * unchanged.
	 */
	public static String[] getKeys() {
		String[] keys = getKeyNames();
		Arrays.sort(keys);
		return keys;
	}

	/**
	 * Returns the canonical spelling of the key whose name equals the argument ignoring case,
	 * scanning in getKeyNames order.
	 */
	public static String findKey(String name) {
		String[] keys = getKeyNames();
		for (int i = 0; i < 100; i++) {
			String key = keys[i];
			if (key.equalsIgnoreCase(name)) {
				return key;
			}
		}
		return null;
	}

	/**
	 * This order is the layout of the settings skin list: indexOfKey maps a key to its position
	 * here, so inserting or reordering names would shift the user values of every key after that
	 * point.
	 */
	private static String[] getKeyNames() {
		return new String[] { "DATE_MODIFIED", "BACKGROUND_DIM",
				"BOLD_GRID_PRIMARY_TEXT", "UPPERCASE_BUTTONS",
				"HIGHLIGHT_BAR_MAIN_BUTTONS", "HIGHLIGHT_BAR_ACTION_BUTTONS",
				"HIGHLIGHT_BAR_TAB_BUTTONS", "HIGHLIGHT_BAR_TOOL_BUTTONS",
				"TEXT_GRID_PRIMARY", "TEXT_GRID_PRIMARY_INVERSE",
				"TEXT_GRID_SECONDARY", "TEXT_GRID_SECONDARY_INVERSE",
				"TEXT_BAR_MAIN_PRIMARY", "TEXT_BAR_TAB_DEFAULT",
				"TEXT_BAR_MAIN_SECONDARY", "TEXT_BAR_TAB_SELECTED",
				"SYNTAX_KEYWORD", "SYNTAX_COMMENT", "SYNTAX_STRING",
				"SYNTAX_SYMBOL", "SYNTAX_ATTR", "SYNTAX_ATTR_VALUE",
				"TEXT_EDIT_BOX", "TEXT_EDIT_BOX_HINT", "TEXT_FILTER_BOX",
				"TEXT_FILTER_BOX_HINT", "TEXT_LINK", "TEXT_LINK_PRESSED",
				"TEXT_POPUP_HEADER", "TEXT_BUTTON", "TEXT_BUTTON_INVERSE",
				"TEXT_POPUP_PRIMARY", "TEXT_POPUP_PRIMARY_INVERSE",
				"TEXT_POPUP_SECONDARY", "TEXT_POPUP_SECONDARY_INVERSE",
				"HIGHLIGHT_POPUP_LIST_ITEM", "RESERVED28", "TEXT_SCROLL_OVERLAY",
				"FONT_PRIMARY", "FONT_SECONDARY", "FONT_EDITOR", "FULLSCREEN",
				"MENU_OVERLAP_ANCHOR", "BG_BAR_MAIN", "BG_BAR_TOOLS",
				"BG_BAR_ACTION", "FONT_HEX", "FONT_POPUP", "FONT_TITLE",
				"RESERVED15", "RESERVED16", "TINT_BAR_MAIN_ICONS",
				"TINT_BAR_TOOLS_ICONS", "TINT_BAR_ACTION_ICONS",
				"TINT_TAB_INDICATOR_SELECTED", "TINT_PAGE_SEPARATOR",
				"TINT_SCROLL_THUMBS", "TINT_POPUP_CONTROLS",
				"TINT_POPUP_CONTROLS_PRESSED", "TINT_FOLDER",
				"TINT_ICON_SIGNS", "TINT_FILE", "TINT_POPUP_ICONS",
				"RESERVED2", "RESERVED3", "TINT_NOTIFICATION_BUTTONS",
				"TINT_DIVIDER_FILES", "RESERVED22", "RESERVED13",
				"TINT_DIVIDER_POPUP_LIST", "TINT_DIVIDER_SETTINGS",
				"DIALOG_CLOSE_IN_HEADER", "DIALOG_FOOTER_RIGHT",
				"TINT_GRID_ITEM", "HIGHLIGHT_GRID_ITEM", "SQUARE_ICONS",
				"RESERVED27", "BG_PAGE", "TINT_PROGRESS_TRACK",
				"TINT_PROGRESS_BAR", "RESERVED25", "TINT_POPUP_BG",
				"LIGHT_STATUS_BAR", "TEXT_EDITOR_FOREGROUND", "RESERVED8",
				"RESERVED9", "RESERVED10", "RESERVED11", "RESERVED12",
				"BG_BAR_TAB", "RESERVED5", "TINT_BAR_TAB_ICONS",
				"TEXT_EDIT_SELECTION_BACKGROUND",
				"TEXT_EDIT_SELECTION_FOREGROUND", "TINT_TAB_INDICATOR",
				"TINT_STATUS_BAR", "TINT_NAVIGATION_BAR", "TINT_WIDGET_OFF",
				"TINT_WIDGET_ON", "RESERVED26" };
	}

	private static String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}

	/**
	 * Rebuilds theme state from scratch and must run before the getters are used. It drops the
	 * source, the entry index and every cache, then reads properties.xml from the theme directory,
	 * from themeDir opened as a zip archive, or from the bundled assets. If the properties cannot
	 * be loaded it returns early, so the flags and fonts keep their old values and the empty
	 * drawable stays null.
	 */
	public static void reload() {
		InputStream stream = null;
		themeSource = null;
		entries.clear();
		reset();

		popupListHighlight = null;
		pressedControlTint = null;
		emptyDrawable = null;

		try {
			properties = new Properties();
			FileInfo propFile = null;
			if (themeDir.exists()) {
				if (themeDir.isDirectory()) {
					final File propertyFile = new File(themeDir,
							"properties.xml");
					if (propertyFile.exists()) {
						propFile = FileSystemProvider.toFileInfo(propertyFile);
					}
				} else {
					try {
						// Registers themeDir's path as a zip so ArchiveResolver opens the file as
						// an archive; any failure leaves propFile null and the bundled theme is
						// used.
						ArchiveResolver.archiveTypes.put(themeDir.getPath(),
								"zip");
						CloudService fp = ArchiveResolver.resolve(
								themeDir.getPath(), true);
						propFile = fp.getItemMetadata(AppUtils.joinPath(
								themeDir.getPath(), "properties.xml"));
					} catch (Throwable e) {
						propFile = null;
					}
				}
			}
			if (propFile != null) {
				// The provider that found properties.xml becomes the source for every later theme
				// file read through openEntry.
				themeSource = propFile.provider;
				if (themeSource instanceof FileSystemProvider) {
					stream = new FileInputStream(propFile.path);
				} else {
					stream = themeSource.openStream(propFile, 0L);
				}
			} else {
				themeSource = null;
				stream = CommonUtils.appContext.getAssets().open(
						"properties.xml");
			}
			properties.loadFromXML(stream);
		} catch (Exception e) {
			return;
		} finally {
			CommonUtils.closeQuietly(stream);
		}

		// Only an installed theme has drawable files to index and animation files to parse.
		if (themeSource != null) {
			density = CommonUtils.parseInt(properties.getProperty("density",
					"320"));
			try {
				xmlParserFactory = XmlPullParserFactory.newInstance();
				final String drawableDir = AppUtils.joinPath(
						themeDir.getPath(), "drawable");
				if (themeSource instanceof FileSystemProvider) {
					// The filter runs only for its side effect of filling entries; the returned
					// file array is not kept. The key is the file name without its extension and
					// without a trailing .9, so a nine-patch file is keyed the same as the
					// resource entry it replaces.
					new File(drawableDir).listFiles(new FilenameFilter() {
						String name;
						ThemeEntry entry;

						@Override
						public boolean accept(File dir, String filename) {
							name = AppUtils.stripExtension(filename);
							if (name.endsWith(".9")) {
								name = name.substring(0, name.length() - 2);
							}
							entry = new ThemeEntry();
							entry.path = dir + "/" + filename;
							entries.put(name, entry);
							return true;
						}
					});
				} else {
					// For an archive theme, findItem is given a filter that records each item it
					// is offered, with its FileInfo so openEntry can read it through the provider;
					// the filter returns false for every item.
					themeSource.findItem(drawableDir,
							new CloudService.ItemFilter() {
								String path;
								ThemeEntry entry;

								@Override
								public boolean acceptItem(FileInfo item) {
									path = item.getDisplayPath();
									if (path.endsWith(".9")) {
										path = path.substring(0,
												path.length() - 2);
									}
									entry = new ThemeEntry();
									entry.path = drawableDir + "/"
											+ item.getName();
									entry.source = item;
									entries.put(path, entry);
									return false;
								}
							});
				}
			} catch (Throwable e) {
			}
		}

		// Set only after the properties load, so the flag reads below already see the new value.
		customThemeActive = !TextUtils.isEmpty(AppImpl.settings.getSavedCustomized());

		// With a custom theme the value comes only from the skin list, with no fallback to the
		// theme property; otherwise the default is 100.
		backgroundDim = Integer
				.parseInt(customThemeActive ? AppImpl.settings
						.getSkinList().get(indexOfKey("BACKGROUND_DIM"))
						: properties.getProperty(
								"BACKGROUND_DIM".toLowerCase(), "100"));

		try {
			// Concatenating with "" turns a null value into the text null, which parseBoolean
			// reads as false.
			uppercaseButtons = Boolean.parseBoolean(""
					+ (customThemeActive ? AppImpl.settings
							.getSkinList().get(
									indexOfKey("UPPERCASE_BUTTONS"))
							: properties.getProperty(
									"UPPERCASE_BUTTONS".toLowerCase(), "true")));
		} catch (Exception e) {
		}

		menuOverlapAnchor = Boolean.parseBoolean(""
				+ (customThemeActive ? AppImpl.settings
						.getSkinList().get(
								indexOfKey("MENU_OVERLAP_ANCHOR"))
						: properties.getProperty(
								"MENU_OVERLAP_ANCHOR".toLowerCase(), "false")));
		// Without a custom or theme value, icons default to square only below API 14.
		squareIcons = Boolean.parseBoolean(""
				+ (customThemeActive ? AppImpl.settings
						.getSkinList().get(indexOfKey("SQUARE_ICONS"))
						: properties.getProperty("SQUARE_ICONS".toLowerCase(),
								AndroidVersion.atLeastSdk14() ? "false"
										: "true")));
		// These three flags read only the theme properties, never the custom values.
		dialogCloseInHeader = Boolean.parseBoolean(properties.getProperty(
				"DIALOG_CLOSE_IN_HEADER".toLowerCase(), "true"));
		dialogFooterRight = Boolean.parseBoolean(properties.getProperty(
				"DIALOG_FOOTER_RIGHT".toLowerCase(), "true"));
		lightStatusBar = Boolean.parseBoolean(properties.getProperty(
				"LIGHT_STATUS_BAR".toLowerCase(), "false"));

		boldGridPrimaryText = Boolean
				.parseBoolean(""
						+ (customThemeActive ? AppImpl.settings
								.getSkinList().get(
										indexOfKey("BOLD_GRID_PRIMARY_TEXT"))
								: properties.getProperty(
										"BOLD_GRID_PRIMARY_TEXT".toLowerCase(),
										"false")));

		// Built after customThemeActive is set so user colors apply; getHighlightedEmptyDrawable
		// uses this highlight.
		popupListHighlight = new ColorDrawable(getColor(
				"HIGHLIGHT_POPUP_LIST_ITEM", "#000000"));
		pressedControlTint = new ColorDrawable(getColor(
				"TINT_POPUP_CONTROLS_PRESSED", "#000000"));

		// Recreated on each successful reload; loaders compare against this exact instance.
		emptyDrawable = new ColorDrawable(0x00000000);

		// The size is in dp, 65 by default, and converted to pixels; a value with anything but
		// digits leaves the previous size.
		String size = getProperty("thumb_size", "65");
		if (TextUtils.isDigitsOnly(size)) {
			thumbSize = SizeUtils.dpToPx(Integer.parseInt(size));
		}

		// Quality 70 by default; a value with anything but digits leaves the previous generator in
		// place.
		String quality = getProperty("thumb_quality", "70");
		if (TextUtils.isDigitsOnly(quality)) {
			thumbCodec = new ThumbnailGenerator().setFormat(
					ThumbnailFormat.JPEG, Integer.parseInt(quality));
		}

		primaryFont = loadTypeface("FONT_PRIMARY", Typeface.DEFAULT);
		secondaryFont = loadTypeface("FONT_SECONDARY", Typeface.DEFAULT);
		// A null fallback keeps editorFont null when no font is set, so resolveTypeface returns
		// the caller's own font.
		editorFont = loadTypeface("FONT_EDITOR", null);
		hexFont = loadTypeface("FONT_HEX", Typeface.MONOSPACE);
		popupFont = loadTypeface("FONT_POPUP", Typeface.DEFAULT);
		titleFont = loadTypeface("FONT_TITLE", Typeface.DEFAULT);
	}

	/**
	 * Order: a custom font path from the skin list, read as a file path; then the theme property
	 * path, taken from the theme directory when that file exists and from the app assets
	 * otherwise; then fallback. A custom font that fails to load falls through to the theme's
	 * font, but a failing theme font returns fallback at once.
	 */
	private static Typeface loadTypeface(String key, Typeface fallback) {
		if (customThemeActive) {
			String customPath = AppImpl.settings.getSkinList()
					.get(indexOfKey(key));
			if (!TextUtils.isEmpty(customPath)) {
				try {
					return Typeface.createFromFile(customPath);
				} catch (Exception e) {
				}
			}
		}
		String path = properties.getProperty(key.toLowerCase(), null);
		if (!TextUtils.isEmpty(path)) {
			try {
				if (themeSource != null) {
					File source = new File(themeDir, path);
					if (source.exists()) {
						return Typeface.createFromFile(source);
					}
				}
				return Typeface.createFromAsset(
						CommonUtils.appContext.getAssets(), path);
			} catch (Exception e) {
				return fallback;
			}
		}
		return fallback;
	}

	public static Drawable getEmptyIcon() {
		if (emptyIcon == null) {
			emptyIcon = loadDrawable(R.drawable.icon_empty, false);
		}
		return emptyIcon;
	}

	/**
	 * Package-level shortcut to loadDrawable without sacredIfDark.
	 */
	static Drawable getResourceDrawable(int resId) {
		return loadDrawable(resId, false);
	}

	public static Drawable getApkIcon() {
		if (apkIcon == null) {
			apkIcon = loadDrawable(R.drawable.file_icon_apk, false);
		}
		return apkIcon;
	}

	public static Drawable getAudioIcon() {
		if (audioIcon == null) {
			audioIcon = loadDrawable(R.drawable.file_icon_audio, false);
		}
		return audioIcon;
	}

	public static Drawable getVideoIcon() {
		if (videoIcon == null) {
			videoIcon = loadDrawable(R.drawable.file_icon_video, false);
		}
		return videoIcon;
	}

	public static Drawable getImageIcon() {
		if (imageIcon == null) {
			imageIcon = loadDrawable(R.drawable.file_icon_image, false);
		}
		return imageIcon;
	}

	public static Drawable getTabIndicatorSelected() {
		if (tabIndicatorSelected == null) {
			tabIndicatorSelected = loadDrawable(
					R.drawable.tab_indicator_selected, false);
		}
		return tabIndicatorSelected;
	}

	public static Drawable getTabIndicatorDefault() {
		if (tabIndicatorDefault == null) {
			tabIndicatorDefault = loadDrawable(
					R.drawable.tab_indicator_default, false);
		}
		return tabIndicatorDefault;
	}

	/**
	 * tintKey is a color string for tintDrawable, not a key name.
	 */
	public static Drawable getDrawerToggleTinted(String tintKey) {
		return tintDrawable(
				loadDrawable(R.drawable.button_drawer_toggle, false), tintKey);
	}

	public static Drawable getButtonBackground() {
		return getMainBarButton();
	}

	public static Drawable getToolButtonBackground() {
		return getToolBarButton();
	}

	public static Drawable getMainBarBackground() {
		return getMainBarBg();
	}

	/**
	 * The search bar uses the action bar background.
	 */
	public static Drawable getSearchBarBackground() {
		return getActionBarBg();
	}

	public static Drawable getToolsBarBackground() {
		return getToolsBarBg();
	}

	/**
	 * A ColorDrawable when BG_BAR_MAIN holds a color, else the bar_main image; cached until
	 * reset().
	 */
	public static Drawable getMainBarBg() {
		if (mainBarBg == null) {
			mainBarBg = loadDrawable(R.drawable.bar_main, true);
		}
		return mainBarBg;
	}

	public static Drawable getActionBarBg() {
		if (actionBarBg == null) {
			actionBarBg = loadDrawable(R.drawable.bar_action, true);
		}
		return actionBarBg;
	}

	public static Drawable getToolsBarBg() {
		if (toolsBarBg == null) {
			toolsBarBg = loadDrawable(R.drawable.bar_tools, true);
		}
		return toolsBarBg;
	}

	public static Drawable getBottomActionsBg() {
		if (bottomActionsBg == null) {
			bottomActionsBg = loadDrawable(R.drawable.bar_bottom_actions, true);
		}
		return bottomActionsBg;
	}

	public static Drawable getFrameIcons() {
		if (frameIcons == null) {
			frameIcons = loadDrawable(R.drawable.frame_icons, true);
		}
		return frameIcons;
	}

	/**
	 * Copyable state list with the pressed dialog button for pressed and focused states, handed
	 * out as a copy; with sacredIfDark set, a theme lacking the pressed file leaves that state
	 * empty.
	 */
	public static Drawable getDialogButton() {
		if (dialogButton == null) {
			dialogButton = createStateList(
					loadDrawable(R.drawable.btn_dialog, false),
					loadDrawable(R.drawable.btn_dialog_pressed, true), null,
					null);
		}
		return copyDrawable(dialogButton);
	}

	// State list that remembers its states so it can be copied, and tints
	// itself with the popup control colors
	static final class ThemeStateListDrawable extends StateListDrawable {
		/**
		 * Children in insertion order, keyed by the very int[] passed to addState, since arrays
		 * compare by identity; copy() replays them in the same priority order.
		 */
		private Map<int[], Drawable> stateDrawables = new LinkedHashMap<>();

		private ThemeStateListDrawable() {
		}

		/**
		 * Builds a new instance and re-adds each state with a copy of its child, so the copy can
		 * be drawn and tinted on its own.
		 */
		final Drawable copy() {
			StateListDrawable drawable = new ThemeStateListDrawable();
			for (int[] state : stateDrawables.keySet()) {
				Drawable child = stateDrawables.get(state);
				drawable.addState(state, child != null ? copyDrawable(child)
						: null);
			}
			return drawable;
		}

		/**
		 * Records each state after the parent stores it, so copy() can replay it.
		 */
		@Override
		public final void addState(int[] stateSet, Drawable drawable) {
			super.addState(stateSet, drawable);
			stateDrawables.put(stateSet, drawable);
		}

		@Override
		public final boolean isStateful() {
			// Reports stateful even when no child is, so views keep calling onStateChange and the
			// tint follows the state.
			return true;
		}

		/**
		 * Any of pressed, focused, checked or selected selects the pressed control tint, otherwise
		 * the normal control tint. With a custom theme only the skin list is read, with no
		 * fallback to the theme property. No color, a parse failure or a null state set leaves the
		 * filter cleared before the parent picks the child.
		 */
		@Override
		protected final boolean onStateChange(int[] stateSet) {
			boolean tinted = false;
			if (stateSet != null) {
				boolean active = false;
				for (int state : stateSet) {
					if (state == android.R.attr.state_pressed
							|| state == android.R.attr.state_focused
							|| state == android.R.attr.state_checked
							|| state == android.R.attr.state_selected) {
						active = true;
						break;
					}
				}
				try {
					String color;
					if (active) {
						if (customThemeActive) {
							color = AppImpl.settings
									.getSkinList().get(
											indexOfKey("TINT_POPUP_CONTROLS_PRESSED"));
						} else {
							color = properties.getProperty(
									"TINT_POPUP_CONTROLS_PRESSED".toLowerCase(),
									null);
						}
					} else {
						if (customThemeActive) {
							color = AppImpl.settings
									.getSkinList().get(
											indexOfKey("TINT_POPUP_CONTROLS"));
						} else {
							color = properties.getProperty(
									"TINT_POPUP_CONTROLS".toLowerCase(), null);
						}
					}
					if (!TextUtils.isEmpty(color)) {
						tintDrawable(this, color);
						tinted = true;
					}
				} catch (Exception e) {
					DebugLog.logErrorException("Skins", e);
				}
			}
			if (!tinted) {
				clearColorFilter();
			}
			return super.onStateChange(stateSet);
		}
	}

	// A drawable file of the installed theme, decoded lazily
	static final class ThemeEntry {
		/**
		 * Drawable kept after the first decode; decodeEntry hands out copies of it.
		 */
		Drawable drawable;
		/**
		 * Full path of the file, read directly for folder themes and used to choose the decoder by
		 * extension.
		 */
		String path;
		/**
		 * Item of the archive provider, read through the provider; not set for folder themes.
		 */
		FileInfo source;

		private ThemeEntry() {
		}
	}
}
