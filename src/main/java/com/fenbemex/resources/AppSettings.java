/*
 * Keeps the app's user settings in the default SharedPreferences and serves them through getters
 * that read a key once, fill a cache field (AtomicBoolean, AtomicInteger, String, Charset or
 * Properties) and reuse it until the field is nulled again. Setters write through the single
 * shared editor with a synchronous commit and then update the cache; for booleans and ints they do
 * so only when the holder already exists, so otherwise the next getter reads the committed value.
 * Several settings are stored as newline-separated key=value text and parsed into Properties by
 * loadProperties. Backups gather the default, "Skins" and "ServersConfig" preference files plus
 * the URI database into one JSON file. importBackup writes them back through restorePrefs, which
 * nulls the caches so every getter re-reads. The methods at the end give other names to the same
 * stored settings.
 */
package com.fenbemex.resources;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.MenuIds;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.AndroidVersion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.test.R;

import app.charset.Charsets;
import errors.DecodeException;
import errors.FileException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The editor is created once in the constructor, and every setter calls commit on it right after
 * its puts, so each change is on disk before the setter returns.
 */
@SuppressLint("CommitPrefEdits")
public final class AppSettings {

    /**
     * Parsed key=value settings. They stay null until getTextEditorProps or getPlayerProps loads
     * them, or until the matching setter installs the Properties it just stored.
     */
    private Properties textEditorProps, playerProps;
    public Properties searchOptionsProps;
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    /**
     * One lazily created holder per boolean setting. Null means the key has not been read since
     * construction or since restorePrefs; the getter then creates the holder from prefs with that
     * setting's default.
     */
    private AtomicBoolean swipeToRefresh, showTabBar, canUndo, customOtg, autoFolderPreview, onlyFolderName, highlightVisited, transitionByScroll, saveTabsOnExit, mergeTasks, enableLogging, bottomBar,
            allowRoot, autoUpdate, shellEverywhere, folderSize, splitActionBar, pauseThumbLoader, fullFilename, fullWakeLock, cacheThumbs, drawTabClose, openArchive, globalHidden, showToolBar, animations,
            swipeNewTab, hasRecent, viewResetZoom, updateMediaStore, forceOverwrite, dualPanel, fixedDrawer, startupPassword, selectByIcon, showToasts,
            keepLastModified, fixedEncKey;
    /**
     * Public, so code outside this class may read or null the cached holder directly;
     * getCustomAppTitle recreates it from prefs when it is null.
     */
    public AtomicBoolean customAppTitle;
    /**
     * Maps each menu resource id to that menu's ordered item entries. getMenuOrders fills it, and
     * its iteration order is the order in which setMenuOrders writes the entries back.
     */
    public Map<Integer, String[]> menuOrders;
    /**
     * Cached "main_password" value, which checkMainPassword compares against the md5 string of a
     * typed password; null both before loading and when nothing is stored.
     */
    private String mainPassword;
    /**
     * String caches, each null until its getter reads prefs; hiddenFiles holds indices each
     * followed by a comma, such as "3,17,".
     */
    private String datePattern, savedCustomized, defaultFolder, hiddenFiles;
    /**
     * Stays null when the charset lookup yields null, in which case getArchiveCharset looks it up
     * again on every call.
     */
    public Charset archiveCharset;
    /**
     * Built from datePattern by getDateFormat and dropped whenever the pattern is set or re-read.
     */
    private SimpleDateFormat dateFormat;
    private AtomicInteger drawerMode;
    public Properties imageViewerProps, ebookReaderProps, htmlViewerProps;
    public String locale;
    private AtomicBoolean fileExtension;
    /**
     * The current skin's entries as getSkinList builds them. The list is mutable, and a stored
     * skin is padded to skinSlots entries.
     */
    public List<String> skinList;
    /**
     * Keys that restorePrefs accepts from a backup's main section when it is not told to take
     * every key. The lookup lower-cases the incoming key and matches it exactly, so the
     * "custom_key_" and "RADIO_" entries only take effect through the separate prefix checks
     * there. Keys missing from this list, such as "download_server", are not restored.
     */
    private List<String> prefKeys = Arrays.asList("custom_key_", "RADIO_", "default_locale", "default_folder", "main_password", "startup_password", "select_by_icon",
            "show_toasts", "date_pattern", "archive_encoding", "hidden_files", "drawer_mode", "custom_otg", "has_recent", "fixed_drawer",
            "draw_tab_close", "file_extension", "menu_orders", "dual_panel", "transition_by_scroll", "swipe_new_tab", "bottom_bar", "auto_folder_preview",
            "only_folder_name", "highlight_visited", "split_action_bar", "global_hidden", "text_editor", "player", "image_viewer", "ebook_reader",
            "html_viewer", "search_options", "saved_customized", "show_tab_bar", "folder_size", "shell_everywhere", "allow_root", "auto_update",
            "show_tool_bar", "open_archive", "enable_logging", "cache_thumbs", "full_wake_lock", "animations", "custom_app_title", "merge_tasks",
            "keep_last_modified", "view_reset_zoom", "pause_thumb_loader", "full_filename", "update_media_store", "force_overwrite", "can_undo", "fixed_enc_key",
            "swipe_to_refresh", "save_tabs_on_exit", "bar_highlight_disabled", "keep_media_info", "label_as_apk_name");

    /**
     * Minimum number of entries getSkinList pads a stored skin list to.
     */
    public int skinSlots = 100;

    /**
     * CommonUtils.appContext must be set before construction. The one editor made here is shared
     * by every setter and by restorePrefs for the main section.
     */
    public AppSettings() {
        prefs = PreferenceManager.getDefaultSharedPreferences(CommonUtils.appContext);
        editor = prefs.edit();
    }

    /**
     * Copies the entries of a JSON section into a preference editor and returns the last key it
     * accepted, or null when the section is null or nothing was accepted. With all false only
     * whitelisted keys are taken; with fresh true the target file is emptied first, so keys absent
     * from the backup are gone afterwards. importBackup treats a non-null result from the main
     * section as a full restore and otherwise uses the key to pick the last skin written.
     */
    private String restorePrefs(JSONObject object, SharedPreferences.Editor editor, boolean all, boolean fresh) throws JSONException {
        String lastKey = null;
        // A missing section returns before clear or commit, leaving the target file untouched even
        // when fresh is true.
        if (object == null) {
            return null;
        }

        // SharedPreferences applies clear before the puts of the same commit, so the restored
        // values survive the clearing.
        if (fresh) {
            editor.clear();
        }

        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            // Example: "Show_Toasts" is accepted because its lower-cased form is listed,
            // "custom_key_3" by its prefix, while "download_server" is skipped unless all is true.
            if (all || (prefKeys.contains(key.toLowerCase()) || key.startsWith("custom_key_") || key.startsWith("RADIO_"))) {
                // The value keeps the type org.json parsed it as. Only Integer, Long, Float,
                // String and Boolean are written, so nested objects, arrays and other number types
                // are left out.
                Object o = object.get(key);
                if (o != null) {
                    try {
                        if (o instanceof Integer) {
                            editor.putInt(key, Integer.parseInt(o.toString()));
                        } else if (o instanceof Long) {
                            editor.putLong(key, Long.parseLong(o.toString()));
                        } else if (o instanceof Float) {
                            editor.putFloat(key, Float.parseFloat(o.toString()));
                        } else if (o instanceof String) {
                            editor.putString(key, o.toString());
                        } else if (o instanceof Boolean) {
                            editor.putBoolean(key, Boolean.parseBoolean(o.toString()));
                        }
                    } catch (Throwable e) {
                        // One bad value is logged and skipped; the loop goes on with the remaining
                        // keys.
                        DebugLog.logErrorException("SETTINGS", e);
                    }

                    // Set for every accepted key, including one whose type matched none of the
                    // branches above.
                    lastKey = key;
                }
            }
        }
        // One synchronous commit covers the whole section.
        editor.commit();
        // drop cached values so they are reloaded from the restored preferences
        locale = null;
        defaultFolder = null;
        archiveCharset = null;
        drawerMode = null;
        // Nulling skinList makes getSkinList re-read the skin selected by saved_customized, which
        // importBackup may change right after this call.
        skinList = null;
        mainPassword = null;
        startupPassword = null;
        selectByIcon = null;
        showToasts = null;
        datePattern = null;
        hiddenFiles = null;
        fixedDrawer = null;
        drawTabClose = null;
        customOtg = null;
        hasRecent = null;
        menuOrders = null;
        dualPanel = null;
        transitionByScroll = null;
        swipeNewTab = null;
        bottomBar = null;
        autoFolderPreview = null;
        onlyFolderName = null;
        highlightVisited = null;
        splitActionBar = null;
        globalHidden = null;
        pauseThumbLoader = null;
        fullFilename = null;
        mergeTasks = null;
        keepLastModified = null;
        viewResetZoom = null;
        showTabBar = null;
        folderSize = null;
        allowRoot = null;
        autoUpdate = null;
        showToolBar = null;
        openArchive = null;
        enableLogging = null;
        cacheThumbs = null;
        fullWakeLock = null;
        animations = null;
        customAppTitle = null;
        textEditorProps = null;
        playerProps = null;
        imageViewerProps = null;
        ebookReaderProps = null;
        htmlViewerProps = null;
        searchOptionsProps = null;
        savedCustomized = null;
        updateMediaStore = null;
        forceOverwrite = null;
        canUndo = null;
        fixedEncKey = null;
        swipeToRefresh = null;
        saveTabsOnExit = null;
        return lastKey;
    }

    /**
     * Returns a mutable list of the comma-separated fields of an encoded skin. It returns null
     * when the text is empty or, after trimming, does not start with "#"; the whole trimmed text,
     * "#" included, goes to decodeText.
     */
    public static List<String> parseSkinList(CharSequence skinText) {
        if (!TextUtils.isEmpty(skinText)) {
            skinText = skinText.toString().trim();
            if (skinText.toString().startsWith("#")) {
                // The cast holds because the trimmed value assigned above is a String.
                skinText = decodeText((String) skinText);
                return new ArrayList<String>(Arrays.asList(PathUtils.splitByPattern(skinText.toString(), ",")));
            }
        }
        return null;
    }

    /**
     * Copies every entry of a preference file into a new JSON object under the same key, keeping
     * each value's own type; a null file or map yields an empty object.
     */
    private static JSONObject prefsToJson(SharedPreferences prefs) throws JSONException {
        JSONObject object = new JSONObject();
        if (prefs == null) {
            return object;
        }

        Map<String, ?> all = prefs.getAll();

        if (all == null) {
            return object;
        }

        for (String key : all.keySet()) {
            object.put(key, all.get(key));
        }

        return object;
    }

    /**
     * Writes root as indented UTF-8 JSON to a new ".mic" file in the folder path and returns
     * whether the provider reported a written file. The name is "FenbeMex_", then name, then the
     * date with spaces turned to underscores and colons to hyphens, so a date in the form
     * "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-dd_HH-mm-ss" before sanitizeName.
     */
    private static boolean writeBackupFile(JSONObject root, String name, String date, String path) throws FileException, DecodeException, IOException, InterruptedException, NoSuchMethodException,
            ExecutionException, JSONException {
        byte[] b = CommonUtils.toBytes(root.toString(2), Charsets.utf8);
        path = AppUtils.joinPath(path, "FenbeMex_" + name + AppUtils.sanitizeName(date.replace(" ", "_").replace(":", "-")) + ".mic");
        // The provider is resolved for the target path. uploadBlock returns the id that
        // uploadChunk then uses, and the whole byte array is sent in one call starting at offset
        // 0.
        CloudService sp = ArchiveResolver.resolveNoCreate(path);
        String id = sp.uploadBlock(path, null, new AtomicInteger(1), false);
        final FileInfo fi = sp.uploadChunk(StreamChunker.of(new BytesSource(b)), 0L, id, null, null, true);
        // A null FileInfo means nothing was written; only a written file is passed on to
        // MediaNotifier.
        if (fi == null) {
            return false;
        } else {
            MediaNotifier.notifyAdded(fi);
            return true;
        }
    }

    /**
     * Builds the fallback skin: the first field is the current time in milliseconds and the rest
     * come from the fixed template, split on commas into a mutable list.
     */
    public static List<String> defaultSkinList() {
        String skin = System.currentTimeMillis()
                + ",100,false,true,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,false,false,,,,,,,,,,,,,,,,,,,,,,,,,,,,,true,true,,,,true,,,,true,,,,,,,,false,,,,,,,,,,,,";
        return new ArrayList<String>(Arrays.asList(PathUtils.splitByPattern(skin, ",")));
    }

    /**
     * All stored skins keyed by name, holding the encoded text that getSkinList and parseSkinList
     * read.
     */
    public static Map<String, ?> getSkinPrefs() {
        return CommonUtils.appContext.getSharedPreferences("Skins", Context.MODE_PRIVATE).getAll();
    }

    /**
     * Reads the hidden index list once. An unset key becomes "", which isHiddenFile and
     * toggleHiddenFile treat as no indices.
     */
    private String getHiddenFiles() {
        if (this.hiddenFiles == null) {
            this.hiddenFiles = prefs.getString("hidden_files", "");
        }
        return hiddenFiles;
    }

    /**
     * Gathers preference files into one JSON object. Mode 2 exports only the "Skins" file; any
     * other mode adds the main file under "main" and "ServersConfig" under "servers".
     */
    private JSONObject buildExport(int mode) throws JSONException {
        JSONObject out = new JSONObject();

        if (mode != 2) {
            out.put("main", prefsToJson(prefs));
        }

        out.put("skins", prefsToJson(CommonUtils.appContext.getSharedPreferences("Skins", Context.MODE_PRIVATE)));

        if (mode != 2) {
            out.put("servers", prefsToJson(CommonUtils.appContext.getSharedPreferences("ServersConfig", Context.MODE_PRIVATE)));
        }

        return out;
    }

    /**
     * Decrypts an encoded skin text with the flag set and keeps that result only when it begins
     * with a comma or with eight digits. That matches a skin list whose first field is a
     * millisecond timestamp, like the one defaultSkinList writes; otherwise the text is decrypted
     * again with the flag cleared. A first result shorter than eight characters that does not
     * begin with a comma makes substring throw.
     */
    private static String decodeText(String text) {
        String decrypted = UriDatabase.decryptWithFlag(text, true);
        if (decrypted.startsWith(",") || TextUtils.isDigitsOnly(decrypted.substring(0, 8))) {
            return decrypted;
        } else {
            return UriDatabase.decryptWithFlag(text, false);
        }
    }

    /**
     * Setter pattern used throughout: commit first, then update the holder only if a getter
     * already created it. When the holder is null, the next getter reads the value just committed.
     */
    public final void setAnimations(boolean animations) {
        editor.putBoolean("animations", animations);
        editor.commit();
        if (this.animations != null) {
            this.animations.set(animations);
        }
    }

    public final boolean getOpenArchive() {
        if (this.openArchive == null) {
            this.openArchive = new AtomicBoolean(prefs.getBoolean("open_archive", true));
        }
        return this.openArchive.get();
    }

    public final void setSplitActionBar(boolean split) {
        editor.putBoolean("split_action_bar", split);
        editor.commit();
        if (this.splitActionBar != null) {
            this.splitActionBar.set(split);
        }
    }

    public final boolean getEnableLogging() {
        if (this.enableLogging == null) {
            this.enableLogging = new AtomicBoolean(prefs.getBoolean("enable_logging", true));
        }
        return this.enableLogging.get();
    }

    public final void setGlobalHidden(boolean hidden) {
        editor.putBoolean("global_hidden", hidden);
        editor.commit();
        if (globalHidden != null) {
            globalHidden.set(hidden);
        }
    }

    public final boolean getCacheThumbs() {
        if (cacheThumbs == null) {
            cacheThumbs = new AtomicBoolean(prefs.getBoolean("cache_thumbs", true));
        }
        return cacheThumbs.get();
    }

    public final void setStartupPassword(boolean enable) {
        editor.putBoolean("startup_password", enable);
        editor.commit();
        if (startupPassword != null) {
            startupPassword.set(enable);
        }
    }

    public final boolean getFullWakeLock() {
        if (fullWakeLock == null) {
            fullWakeLock = new AtomicBoolean(prefs.getBoolean("full_wake_lock", true));
        }
        return fullWakeLock.get();
    }

    public final void setShowToasts(boolean show) {
        editor.putBoolean("show_toasts", show);
        editor.commit();
        if (showToasts != null) {
            showToasts.set(show);
        }
    }

    public final boolean getAnimations() {
        if (this.animations == null) {
            // The default, used only while the key is unset, is true on SDK 14 or later with at
            // least two CPUs. It is never stored, so it is worked out again whenever the holder is
            // rebuilt.
            this.animations = new AtomicBoolean(prefs.getBoolean("animations", (AndroidVersion.atLeastSdk14() && CommonUtils.cpuCount >= 2)));
        }
        return this.animations.get();
    }

    public final void setSelectByIcon(boolean selectByIcon) {
        editor.putBoolean("select_by_icon", selectByIcon);
        editor.commit();
        if (this.selectByIcon != null) {
            this.selectByIcon.set(selectByIcon);
        }
    }

    public final boolean getCustomAppTitle() {
        if (this.customAppTitle == null) {
            this.customAppTitle = new AtomicBoolean(prefs.getBoolean("custom_app_title", true));
        }
        return this.customAppTitle.get();
    }

    public final void setUpdateMediaStore(boolean update) {
        editor.putBoolean("update_media_store", update);
        editor.commit();
        if (updateMediaStore != null) {
            updateMediaStore.set(update);
        }
    }

    public final boolean getSplitActionBar() {
        if (splitActionBar == null) {
            splitActionBar = new AtomicBoolean(prefs.getBoolean("split_action_bar", false));
        }
        return splitActionBar.get();
    }

    public final void setForceOverwrite(boolean force) {
        editor.putBoolean("force_overwrite", force);
        editor.commit();
        if (forceOverwrite != null) {
            forceOverwrite.set(force);
        }
    }

    /**
     * Package-private, unlike the other getters.
     */
    final boolean getGlobalHidden() {
        if (globalHidden == null) {
            globalHidden = new AtomicBoolean(prefs.getBoolean("global_hidden", false));
        }
        return globalHidden.get();
    }

    /**
     * Null when no folder is stored; the key is then read again on each call because the cache
     * stays null.
     */
    public final String getDefaultFolder() {
        if (defaultFolder == null) {
            defaultFolder = prefs.getString("default_folder", null);
        }
        return defaultFolder;
    }

    public final void setCanUndo(boolean canUndo) {
        editor.putBoolean("can_undo", canUndo);
        editor.commit();
        if (this.canUndo != null) {
            this.canUndo.set(canUndo);
        }
    }

    public final Charset getArchiveCharset() {
        if (archiveCharset == null) {
            // charsetForNameOrDefault gets null as its fallback, and whatever it returns is cached
            // only when non-null in effect, since a null result is looked up again next time.
            archiveCharset = Charsets.charsetForNameOrDefault((prefs.getString("archive_encoding", null)), null);
        }

        if (archiveCharset == null) {
            archiveCharset = null;
        }

        return archiveCharset;
    }

    public final void setFixedEncKey(boolean enable) {
        editor.putBoolean("fixed_enc_key", enable);
        editor.commit();
        if (fixedEncKey != null) {
            fixedEncKey.set(enable);
        }
    }

    public final int getDrawerMode() {
        if (drawerMode == null) {
            drawerMode = new AtomicInteger(prefs.getInt("drawer_mode", 0));
        }
        return drawerMode.get();
    }

    public final void setSwipeToRefresh(boolean swipeToRefresh) {
        editor.putBoolean("swipe_to_refresh", swipeToRefresh);
        editor.commit();
        if (this.swipeToRefresh != null) {
            this.swipeToRefresh.set(swipeToRefresh);
        }
    }

    public final void setSaveTabsOnExit(boolean save) {
        editor.putBoolean("save_tabs_on_exit", save);
        editor.commit();
        if (saveTabsOnExit != null) {
            saveTabsOnExit.set(save);
        }
    }

    /**
     * Default false: the startup lock stays off until setStartupPassword(true) is called.
     */
    public final boolean getStartupPassword() {
        if (startupPassword == null) {
            startupPassword = new AtomicBoolean(prefs.getBoolean("startup_password", false));
        }
        return startupPassword.get();
    }

    public final boolean getShowToasts() {
        if (showToasts == null) {
            showToasts = new AtomicBoolean(prefs.getBoolean("show_toasts", true));
        }
        return showToasts.get();
    }

    public final boolean getSelectByIcon() {
        if (selectByIcon == null) {
            selectByIcon = new AtomicBoolean(prefs.getBoolean("select_by_icon", true));
        }
        return selectByIcon.get();
    }

    /**
     * Returns the shared format for the stored date pattern, or null when no pattern is set,
     * leaving callers to their own default. A pattern that SimpleDateFormat rejects is logged and
     * replaced by ResourceHelper's default date-time format, which is then cached like a valid
     * one.
     */
    public final SimpleDateFormat getDateFormat() {
        if (dateFormat != null) {
            return dateFormat;
        }
        // getDatePattern may reset dateFormat when it first reads the key; that has no effect here
        // because dateFormat is already null at this point.
        if (!TextUtils.isEmpty(getDatePattern())) {
            try {
                // English symbols keep month and day names the same whatever the device language.
                dateFormat = new SimpleDateFormat(getDatePattern(), Locale.ENGLISH);
            } catch (Throwable e) {
                DebugLog.logDebugTag("SETTINGS", PathUtils.describeError(e));
                dateFormat = ResourceHelper.getDefaultDateTimeFormat();
            }
        } else {
            dateFormat = null;
        }
        return dateFormat;
    }

    /**
     * Re-reading the pattern also drops dateFormat, so a format built from an older pattern is not
     * reused.
     */
    public final String getDatePattern() {
        if (datePattern == null) {
            datePattern = prefs.getString("date_pattern", null);
            dateFormat = null;
        }
        return datePattern;
    }

    public final String getMainPassword() {
        if (mainPassword == null) {
            mainPassword = prefs.getString("main_password", null);
        }
        return mainPassword;
    }

    public final boolean getUpdateMediaStore() {
        if (updateMediaStore == null) {
            updateMediaStore = new AtomicBoolean(prefs.getBoolean("update_media_store", true));
        }
        return updateMediaStore.get();
    }

    public final boolean getForceOverwrite() {
        if (forceOverwrite == null) {
            forceOverwrite = new AtomicBoolean(prefs.getBoolean("force_overwrite", false));
        }
        return forceOverwrite.get();
    }

    public final boolean getCanUndo() {
        if (canUndo == null) {
            canUndo = new AtomicBoolean(prefs.getBoolean("can_undo", false));
        }
        return canUndo.get();
    }

    public final boolean getFixedEncKey() {
        if (fixedEncKey == null) {
            fixedEncKey = new AtomicBoolean(prefs.getBoolean("fixed_enc_key", true));
        }
        return fixedEncKey.get();
    }

    public final boolean getSwipeToRefresh() {
        if (swipeToRefresh == null) {
            swipeToRefresh = new AtomicBoolean(prefs.getBoolean("swipe_to_refresh", true));
        }
        return swipeToRefresh.get();
    }

    public final boolean getSaveTabsOnExit() {
        if (saveTabsOnExit == null) {
            saveTabsOnExit = new AtomicBoolean(prefs.getBoolean("save_tabs_on_exit", false));
        }
        return saveTabsOnExit.get();
    }

    public final Properties getTextEditorProps() {
        if (textEditorProps == null) {
            // The Properties getters never return null: loadProperties gives an empty set when the
            // key is missing or unreadable.
            textEditorProps = loadProperties("text_editor");
        }
        return textEditorProps;
    }

    public final Properties getPlayerProps() {
        if (playerProps == null) {
            playerProps = loadProperties("player");
        }
        return playerProps;
    }

    public final Properties getImageViewerProps() {
        if (imageViewerProps == null) {
            imageViewerProps = loadProperties("image_viewer");
        }
        return imageViewerProps;
    }

    public final String getLocale() {
        if (locale == null) {
            // With no stored value, the default is ResourceHelper's tag for the system locale. It
            // is cached but not written back.
            locale = prefs.getString("default_locale", ResourceHelper.resolveLocaleTag(ResourceHelper.systemLocale));
        }
        return locale;
    }

    /**
     * The server that updates, add-ons and language packs are downloaded from; without the
     * setting, the system property of the same name with a dot ("download.server").
     */
    public final String getDownloadServer() {
        // Read on every call, so a change to the setting or the property applies without resetting
        // any cache.
        return prefs.getString("download_server", System.getProperty("download.server", "https://downloads.example"));
    }

    public final void setDrawerMode(int mode) {
        editor.putInt("drawer_mode", mode);
        editor.commit();
        if (drawerMode != null) {
            drawerMode.set(mode);
        }
    }

    /**
     * Replaces one menu's order and rewrites the whole "menu_orders" string from the map. Each
     * entry becomes "<index>=<item>,<item>" and entries are joined by "&". The index is this
     * menu's position in the switch below, the number getMenuOrders turns back into a resource id
     * through MenuIds.getMenuRes. Example: main_menu with {"0","1","2"} and tool_bar with
     * {"0","1"} give "0=0,1,2&3=0,1".
     */
    public final void setMenuOrders(int id, String order[]) {
        // Loads the map first, so menus that are not being changed keep their saved orders and
        // menuOrders is not null for the put below.
        getMenuOrders();
        menuOrders.put(id, order);
        StringBuilder orders = new StringBuilder();

        // The parameter id is reused from here on as the index written for each menu.
        for (Integer i : menuOrders.keySet()) {
            switch (i) {
                case R.menu.main_menu :
                    id = 0;
                    break;
                case R.menu.navbar_menu :
                    id = 1;
                    break;
                case R.menu.tab_menu :
                    id = 2;
                    break;
                case R.menu.tool_bar :
                    id = 3;
                    break;
                case R.menu.action_bar :
                    id = 4;
                    break;
                case R.menu.action_menu :
                    id = 5;
                    break;
                case R.menu.add_menu :
                    id = 6;
                    break;
                case R.menu.dotfile_menu :
                    id = 7;
                    break;
                case R.menu.sort_menu :
                    id = 8;
                    break;
                case R.menu.view_menu :
                    id = 9;
                    break;
                case R.menu.select_menu :
                    id = 10;
                    break;
                case R.menu.servers_menu :
                    id = 11;
                    break;
                case R.menu.bookmark_menu :
                    id = 12;
                    break;
                case R.menu.settings_list :
                    id = 13;
                    break;
                case R.menu.editor_text_menu :
                    id = 14;
                    break;
                case R.menu.gallery_menu :
                    id = 15;
                    break;
                case R.menu.player_menu :
                    id = 16;
                    break;
                case R.menu.reader_menu :
                    id = 17;
                    break;
                case R.menu.viewer_html :
                    id = 18;
                    break;
                case R.menu.net_list :
                    id = 19;
                    break;
                case R.menu.hashes :
                    id = 20;
                    break;
                case R.menu.key_bar :
                    id = 21;
                    break;
                default :
                    // A menu id without an index throws here before anything is committed; the new
                    // order then stays only in the cached map.
                    throw new NullPointerException();
            }
            orders.append(id).append("=");

            for (String s : menuOrders.get(i)) {
                orders.append(s).append(",");
            }
            // Drops the last character: the trailing comma, or, for an empty order, the "="
            // itself. An empty list is therefore saved as a bare index, which getMenuOrders skips
            // on reading.
            orders = new StringBuilder(orders.substring(0, orders.length() - 1));
            orders.append("&");
        }

        // Removes the final "&"; an empty map stores an empty string.
        if ((orders.toString().endsWith("&"))) {
            orders = new StringBuilder(orders.substring(0, orders.length() - 1));
        }

        editor.putString("menu_orders", orders.toString());
        editor.commit();
    }

    /**
     * Unlike the boolean setters, the string setters always overwrite their cache, so the new
     * value is visible even if it was never read before.
     */
    public final void setDefaultFolder(String folder) {
        editor.putString("default_folder", folder);
        editor.commit();
        this.defaultFolder = folder;
    }

    /**
     * Stored as "custom_key_" plus index and read back by getCustomKey; backups restore these keys
     * by their prefix.
     */
    public final void setCustomKey(String index, String value) {
        editor.putString("custom_key_" + index, value);
        editor.commit();
    }

    /**
     * Stores the text editor settings twice: as a Properties object cached for getTextEditorProps,
     * and as newline-separated key=value text under "text_editor", which loadProperties parses
     * back. Both forms must list the same keys. alt is kept as "highlight_old" and soft as
     * "no_keyboard".
     */
    public final void setTextEditorProps(String encoding, boolean wrap, int fontsize, boolean lineNumbers, String highlight, String alt, boolean autoIndent, int editorMode, int fullViewSize,
            boolean charsView, boolean fullscreen, boolean spellCheck, boolean soft, String savedOffs, boolean autoComplete) {
        // Properties rejects null values, so encoding, highlight, alt and savedOffs must not be
        // null, or this throws before anything is stored.
        Properties props = new Properties();
        props.setProperty("encoding", encoding);
        props.setProperty("wrap", String.valueOf(wrap));
        props.setProperty("fontsize", String.valueOf(fontsize));
        props.setProperty("line_numbers", String.valueOf(lineNumbers));
        props.setProperty("highlight", highlight);
        props.setProperty("auto_indent", String.valueOf(autoIndent));
        props.setProperty("editor_mode", String.valueOf(editorMode));
        props.setProperty("full_view_size", String.valueOf(fullViewSize));
        props.setProperty("chars_view", String.valueOf(charsView));
        props.setProperty("fullscreen", String.valueOf(fullscreen));
        props.setProperty("highlight_old", alt);
        props.setProperty("spell_check", String.valueOf(spellCheck));
        props.setProperty("no_keyboard", String.valueOf(soft));
        props.setProperty("saved_offs", savedOffs);
        props.setProperty("auto_complete", String.valueOf(autoComplete));

        // Values are written without escaping, so they must not contain line breaks or backslashes
        // if loadProperties is to read them back unchanged.
        StringBuilder sb = new StringBuilder();
        sb.append("encoding=").append(encoding).append("\n").append("wrap=").append(String.valueOf(wrap)).append("\n").append("fontsize=").append(fontsize).append("\n").append("line_numbers=")
                .append(String.valueOf(lineNumbers)).append("\n").append("highlight=").append(highlight).append("\n").append("auto_indent=").append(String.valueOf(autoIndent)).append("\n")
                .append("editor_mode=").append(String.valueOf(editorMode)).append("\n").append("full_view_size=").append(String.valueOf(fullViewSize)).append("\n").append("chars_view=")
                .append(String.valueOf(charsView)).append("\n").append("fullscreen=").append(String.valueOf(fullscreen)).append("\n").append("highlight_old=").append(alt).append("\n")
                .append("spell_check=").append(String.valueOf(spellCheck)).append("\n").append("no_keyboard=").append(String.valueOf(soft)).append("\n").append("saved_offs=").append(savedOffs)
                .append("\n").append("auto_complete=").append(String.valueOf(autoComplete));

        editor.putString("text_editor", sb.toString());
        editor.commit();
        // Installing the same keys as the stored text keeps the cache in step without a reload.
        this.textEditorProps = props;
    }

    public final void setSwipeNewTab(boolean swipeNewTab) {
        editor.putBoolean("swipe_new_tab", swipeNewTab);
        editor.commit();
        if (this.swipeNewTab != null) {
            this.swipeNewTab.set(swipeNewTab);
        }
    }

    /**
     * Same scheme as setTextEditorProps, under "player". shuffle is kept as "shuffled" and speed
     * as its float text, for example 1.5 as "1.5"; encoding must not be null.
     */
    public final void setPlayerProps(boolean loop, boolean shuffle, int brightness, boolean minimized, boolean hw, int orientation, String encoding, boolean resume, float speed) {
        Properties props = new Properties();
        props.setProperty("loop", String.valueOf(loop));
        props.setProperty("shuffled", String.valueOf(shuffle));
        props.setProperty("brightness", String.valueOf(brightness));
        props.setProperty("minimized", String.valueOf(minimized));
        props.setProperty("hw", String.valueOf(hw));
        props.setProperty("orientation", String.valueOf(orientation));
        props.setProperty("encoding", encoding);
        props.setProperty("resume", String.valueOf(resume));
        props.setProperty("speed", String.valueOf(speed));

        StringBuilder sb = new StringBuilder();
        sb.append("loop=").append(String.valueOf(loop)).append("\n").append("shuffled=").append(String.valueOf(shuffle)).append("\n").append("brightness=").append(String.valueOf(brightness))
                .append("\n").append("minimized=").append(String.valueOf(minimized)).append("\n").append("hw=").append(String.valueOf(hw)).append("\n").append("orientation=")
                .append(String.valueOf(orientation)).append("\n").append("encoding=").append(encoding).append("\n").append("resume=").append(resume).append("\n").append("speed=").append(speed);

        editor.putString("player", sb.toString());
        editor.commit();
        this.playerProps = props;
    }

    /**
     * Exports a backup and returns whether the file was written. Mode 1 holds only the URI
     * database, mode 2 only the skins, and any other mode the database plus all three preference
     * files. The mode is saved as "type" for importBackup, and every exception is logged and gives
     * false.
     */
    public final boolean exportBackup(int mode, String path) {
        try {
            JSONObject root = new JSONObject();
            // The same date string goes into the JSON and, through writeBackupFile, into the file
            // name.
            String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ResourceHelper.systemLocale)).format(System.currentTimeMillis());

            root.put("title", "FenbeMex");
            root.put("package", AppImpl.getAppPackage());
            root.put("date", date);
            root.put("type", mode);

            if (mode != 2) {
                // The database export gets true only for mode 1.
                root.put("db", AppImpl.uriDatabase.exportJson(mode == 1));
            }

            if (mode != 1) {
                root.put("pref", buildExport(mode));
            }

            String t = "";
            // The name part is a localized bookmarks or skins label followed by an underscore.
            // Other modes leave it empty, giving "FenbeMex_" followed directly by the date.
            switch (mode) {
                case 1 :
                    t = ResourceHelper.getText(R.string.bookmarks) + "_";
                    break;
                case 2 :
                    t = ResourceHelper.getText(R.string.settings_skins) + "_";
                    break;
            }

            return writeBackupFile(root, t, date, path);
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return false;
    }

    /**
     * Writes a skin backup. With a value, the "pref" section holds just that one skin under
     * "skins"; with null, it holds all stored skins. No "type" is written, so importBackup reads
     * type 0 and restores the "pref" section; with no "main" inside it, the skins are merged
     * without clearing and the last one written is selected.
     */
    public final boolean exportSkin(String name, String value, String path) {
        try {
            JSONObject root = new JSONObject();
            String date = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", ResourceHelper.systemLocale)).format(System.currentTimeMillis());

            root.put("title", "FenbeMex");
            root.put("package", AppImpl.getAppPackage());
            root.put("date", date);
            // This first "pref" value is replaced by one of the two branches below.
            root.put("pref", buildExport(2));

            if (value != null) {
                JSONObject s = new JSONObject();
                s.put(name, value);
                JSONObject sk = new JSONObject();
                sk.put("skins", s);
                root.put("pref", sk);
            } else {
                root.put("pref", buildExport(2));
            }

            // The file name carries the skin name between the skins label and the date.
            return writeBackupFile(root, ResourceHelper.getText(R.string.settings_skins) + "_" + name + "_", date, path);

        } catch (Exception e) {
            DebugLog.logError(e);
        }

        return false;
    }

    /**
     * Reads a boolean stored under "RADIO_" plus key, with the caller's value as the default.
     */
    public final boolean getRadioFlag(String key, boolean value) {
        return prefs.getBoolean("RADIO_" + key, value);
    }

    public final Properties getHtmlViewerProps() {
        if (htmlViewerProps == null) {
            htmlViewerProps = loadProperties("html_viewer");
        }
        return htmlViewerProps;
    }

    public final Properties getSearchOptionsProps() {
        if (searchOptionsProps == null) {
            searchOptionsProps = loadProperties("search_options");
        }
        return searchOptionsProps;
    }

    public final String getSavedCustomized() {
        if (savedCustomized == null) {
            savedCustomized = prefs.getString("saved_customized", null);
        }
        return savedCustomized;
    }

    /**
     * Builds the current skin list once. The skin named by saved_customized is looked up in the
     * "Skins" file, parsed and padded with empty strings up to skinSlots entries. When no skin is
     * selected or the name has no stored text, defaultSkinList is used instead, and the result
     * stays cached until restorePrefs nulls it.
     */
    final List<String> getSkinList() {
        if (skinList == null) {
            String current = getSavedCustomized();
            if (!TextUtils.isEmpty(current)) {
                String storedSkins = CommonUtils.appContext.getSharedPreferences("Skins", Context.MODE_PRIVATE).getString(current, null);
                if (!TextUtils.isEmpty(storedSkins)) {
                    skinList = AppSettings.parseSkinList(storedSkins);
                    // Example: a stored skin with 80 fields gets 20 empty entries, so indices up
                    // to 99 exist.
                    while (skinList.size() < skinSlots) {
                        skinList.add("");
                    }
                } else {
                    skinList = defaultSkinList();
                }
            } else {
                skinList = defaultSkinList();
            }
        }
        return skinList;
    }

    /**
     * Nulls dateFormat so the next getDateFormat call builds it from the new pattern.
     */
    public final void setDatePattern(String datePattern) {
        editor.putString("date_pattern", datePattern);
        editor.commit();
        this.datePattern = datePattern;
        dateFormat = null;
    }

    public final void setCustomOtg(boolean enable) {
        editor.putBoolean("custom_otg", enable);
        editor.commit();
        if (this.customOtg != null) {
            this.customOtg.set(enable);
        }
    }

    public final boolean getSwipeNewTab() {
        if (swipeNewTab == null) {
            swipeNewTab = new AtomicBoolean(prefs.getBoolean("swipe_new_tab", true));
        }
        return swipeNewTab.get();
    }

    /**
     * Hidden indices are stored with a comma after each, like "3,17,". Prefixing a comma lets the
     * first entry match and keeps 7 from matching inside 17: ",3,17," contains ",17," but not
     * ",7,".
     */
    public final boolean isHiddenFile(int index) {
        return ("," + getHiddenFiles()).contains("," + index + ",");
    }

    public final void setMainPassword(String enc) {
        editor.putString("main_password", enc);
        editor.commit();
        this.mainPassword = enc;
    }

    public final void setHasRecent(boolean hasRecent) {
        editor.putBoolean("has_recent", hasRecent);
        editor.commit();
        if (this.hasRecent != null) {
            this.hasRecent.set(hasRecent);
        }
    }

    public final boolean getCustomOtg() {
        if (customOtg == null) {
            customOtg = new AtomicBoolean(prefs.getBoolean("custom_otg", false));
        }
        return customOtg.get();
    }

    /**
     * Flips one index in the hidden list and returns its new state. Removing 7 from "3,7,":
     * ",3,7," becomes ",3,", and dropping the added leading comma gives "3,". Adding 9 to "3,"
     * gives "3,9,". Only calls to this method are serialized; other readers see the cached string.
     */
    public final synchronized boolean toggleHiddenFile(int index) {
        String hiddenFiles = getHiddenFiles();
        boolean isHidden = isHiddenFile(index);

        if (isHidden) {
            hiddenFiles = ("," + hiddenFiles).replace("," + index + ",", ",").substring(1);
        } else {
            hiddenFiles = hiddenFiles + index + ",";
        }

        editor.putString("hidden_files", hiddenFiles);
        editor.commit();
        this.hiddenFiles = hiddenFiles;
        // Returns true when the index is now hidden.
        return !isHidden;
    }

    /**
     * Parses the key=value text stored under prop into a new Properties object. A missing key
     * gives "" and so an empty result, and a read error is ignored, so this never returns null.
     */
    public final Properties loadProperties(String prop) {
        ByteArrayInputStream inputStream = null;
        Properties props = new Properties();
        try {
            inputStream = new ByteArrayInputStream(prefs.getString(prop, "").getBytes());
            props.load(inputStream);
        } catch (IOException ignored) {
        } finally {
            CommonUtils.closeQuietly(inputStream);
        }
        return props;
    }

    /**
     * Overwrites "ebook_reader" with only the orientation line, so any other keys stored there are
     * dropped both in prefs and in the cache.
     */
    public final void setEbookOrientation(int orientation) {
        Properties props = new Properties();
        props.setProperty("orientation", String.valueOf(orientation));

        String sb = "orientation=" + String.valueOf(orientation);
        editor.putString("ebook_reader", sb);
        editor.commit();
        this.ebookReaderProps = props;
    }

    public final void setDrawTabClose(boolean drawTabClose) {
        editor.putBoolean("draw_tab_close", drawTabClose);
        editor.commit();
        if (this.drawTabClose != null) {
            this.drawTabClose.set(drawTabClose);
        }
    }

    public final boolean getHasRecent() {
        if (hasRecent == null) {
            hasRecent = new AtomicBoolean(prefs.getBoolean("has_recent", true));
        }
        return hasRecent.get();
    }

    /**
     * Int counterpart of getRadioFlag under the same "RADIO_" prefix, defaulting to 0.
     */
    public final int getRadioValue(String key) {
        return prefs.getInt("RADIO_" + key, 0);
    }

    public final void setFixedDrawer(boolean fixedDrawer) {
        editor.putBoolean("fixed_drawer", fixedDrawer);
        editor.commit();
        if (this.fixedDrawer != null) {
            this.fixedDrawer.set(fixedDrawer);
        }
    }

    /**
     * True only when the app enables a fixed drawer and the user setting is on.
     */
    public final boolean isFixedDrawerAllowed() {
        return AppImpl.fixedDrawerEnabled && getFixedDrawer();
    }

    public final void setSavedCustomized(String savedCustomized) {
        editor.putString("saved_customized", savedCustomized);
        editor.commit();
        this.savedCustomized = savedCustomized;
    }

    public final void setFileExtension(boolean showExt) {
        editor.putBoolean("file_extension", showExt);
        editor.commit();
        if (this.fileExtension != null) {
            this.fileExtension.set(showExt);
        }
    }

    public final boolean getDrawTabClose() {
        if (drawTabClose == null) {
            drawTabClose = new AtomicBoolean(prefs.getBoolean("draw_tab_close", true));
        }
        return drawTabClose.get();
    }

    public final String getCustomKey(String index) {
        return prefs.getString("custom_key_" + index, null);
    }

    public final void setDualPanel(boolean dualPanel) {
        editor.putBoolean("dual_panel", dualPanel);
        editor.commit();
        if (this.dualPanel != null) {
            this.dualPanel.set(dualPanel);
        }
    }

    public final boolean getFixedDrawer() {
        if (fixedDrawer == null) {
            // The unset default comes from AppImpl.defaultFixedDrawer when the holder is first
            // built.
            fixedDrawer = new AtomicBoolean(prefs.getBoolean("fixed_drawer", AppImpl.defaultFixedDrawer));
        }
        return fixedDrawer.get();
    }

    public final void setTransitionByScroll(boolean transitionByScroll) {
        editor.putBoolean("transition_by_scroll", transitionByScroll);
        editor.commit();
        if (this.transitionByScroll != null) {
            this.transitionByScroll.set(transitionByScroll);
        }
    }

    public final boolean getFileExtension() {
        if (fileExtension == null) {
            fileExtension = new AtomicBoolean(prefs.getBoolean("file_extension", true));
        }
        return fileExtension.get();
    }

    /**
     * Hashes the typed text as UTF-8 with md5 and compares the result with the stored value. When
     * no password is stored yet, the hash is saved and the check passes, so the first call sets
     * the password. A mismatch posts the wrong-key toast and returns false.
     */
    public final boolean checkMainPassword(String string) {
        String password = HashUtils.md5(CommonUtils.toBytes(string, Charsets.utf8));
        if (TextUtils.isEmpty(getMainPassword())) {
            setMainPassword(password);
        } else if (!password.equals(getMainPassword())) {
            AppUtils.postToast(R.string.wrong_key);
            return false;
        }
        return true;
    }

    /**
     * Parses "menu_orders" once into the map. Entries are split on "&", each is split into an
     * index and an item list on "=", and MenuIds.getMenuRes turns the index into a menu resource
     * id. With the key unset, a built-in string holding orders for two menus is used.
     */
    public final Map<Integer, String[]> getMenuOrders() {
        if (menuOrders == null) {
            menuOrders = new LinkedHashMap<Integer, String[]>();
            String savedOrders = prefs.getString("menu_orders", "0=0,1,2,3,4,5,06,07,08,09,010,11,12,13,14,15&3=0,1,2,3,4,5,06");

            if (!TextUtils.isEmpty(savedOrders)) {
                String[] ss = PathUtils.splitByPattern(savedOrders, "&");
                for (String item : ss) {

                    String[] kv = PathUtils.splitByPattern(item, "=");
                    // Entries without exactly one "=", such as a bare index saved for an empty
                    // order, are skipped.
                    if (kv.length == 2) {
                        // A non-numeric index throws NumberFormatException out of this getter, and
                        // menuOrders keeps the entries parsed so far.
                        int id = Integer.parseInt(kv[0]);
                        String[] order = PathUtils.splitByPattern(kv[1], ",");
                        menuOrders.put(MenuIds.getMenuRes(id), order);
                    }
                }
            }
        }

        return menuOrders;
    }

    public final void setBottomBar(boolean bottomBar) {
        editor.putBoolean("bottom_bar", bottomBar);
        editor.commit();
        if (this.bottomBar != null) {
            this.bottomBar.set(bottomBar);
        }
    }

    /**
     * Restores a backup file and returns whether it was read; a toast reports the outcome. The URI
     * database part is always handed over, and for any type but 1 the "pref" section is restored.
     * Main settings, skins and servers are restored in that order, because the skins step depends
     * on whether main settings were restored.
     */
    public final boolean importBackup(String path) {
        try {
            FileInfo info = FileInfo.createFromFs(ArchiveResolver.resolveNoCreate(path), path, false);
            // The whole file is read into memory as text, using a 4096 buffer, before parsing.
            String backupText = StreamUtils.readTextBuffered(info.openStream(0L), 4096);
            JSONObject root = new JSONObject(backupText);
            // optInt gives 0 when "type" is absent, as in files from exportSkin.
            int type = root.optInt("type");

            // The flag is true for bookmark backups and for files without a "pref" section. "db"
            // may be null here, for example in skin files.
            AppImpl.uriDatabase.importJson(root.optJSONObject("db"), type == 1 || !root.has("pref"));

            if (type != 1) {
                JSONObject pref = root.optJSONObject("pref");

                if (pref != null) {
                    // Main settings are filtered by prefKeys and replace the whole default file; a
                    // non-null result means a full settings backup was applied.
                    String first = restorePrefs(pref.optJSONObject("main"), editor, false, true);
                    JSONObject json = pref.optJSONObject("skins");
                    // All skin keys are taken. The "Skins" file is cleared first only after a main
                    // restore, so a skins-only file adds to the existing skins.
                    String last = restorePrefs(json, CommonUtils.appContext.getSharedPreferences("Skins", Context.MODE_PRIVATE).edit(), true, first != null);

                    // After a full restore, or when no skin was written, the theme is simply
                    // reloaded; otherwise the last skin from the file becomes the current one.
                    if (first != null || TextUtils.isEmpty(last)) {
                        Theme.reload();
                    } else {
                        try {
                            // Decoding checks that the value is a usable skin before it is
                            // selected. A failure is swallowed and the current skin stays.
                            String test = decodeText("" + json.get(last));
                            if (!TextUtils.isEmpty(test)) {
                                setSavedCustomized(last);
                                Theme.reload();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // getLocale re-reads the key because restorePrefs nulled the cache.
                    ResourceHelper.changeLocale(getLocale());
                    // Servers are restored in full and replace the old file; a missing "servers"
                    // section leaves that file untouched.
                    restorePrefs(pref.optJSONObject("servers"), CommonUtils.appContext.getSharedPreferences("ServersConfig", Context.MODE_PRIVATE).edit(), true, true);
                }
            }

            AppUtils.postToast(ResourceHelper.getText(R.string.done));
            return true;
        } catch (Exception e) {
            DebugLog.logError(e);
        }

        // Reached only after an exception was logged.
        AppUtils.postToast(R.string.failed);
        return false;
    }

    public final void setAutoFolderPreview(boolean autoFolderPreview) {
        editor.putBoolean("auto_folder_preview", autoFolderPreview);
        editor.commit();
        if (this.autoFolderPreview != null) {
            this.autoFolderPreview.set(autoFolderPreview);
        }
    }

    public final boolean getDualPanel() {
        if (dualPanel == null) {
            dualPanel = new AtomicBoolean(prefs.getBoolean("dual_panel", false));
        }
        return dualPanel.get();
    }

    public final void setOnlyFolderName(boolean onlyFolderName) {
        editor.putBoolean("only_folder_name", onlyFolderName);
        editor.commit();
        if (this.onlyFolderName != null) {
            this.onlyFolderName.set(onlyFolderName);
        }
    }

    public final boolean getTransitionByScroll() {
        if (transitionByScroll == null) {
            transitionByScroll = new AtomicBoolean(prefs.getBoolean("transition_by_scroll", true));
        }
        return transitionByScroll.get();
    }

    public final void setHighlightVisited(boolean highlightVisited) {
        editor.putBoolean("highlight_visited", highlightVisited);
        editor.commit();
        if (this.highlightVisited != null) {
            this.highlightVisited.set(highlightVisited);
        }
    }

    public final boolean getBottomBar() {
        if (bottomBar == null) {
            bottomBar = new AtomicBoolean(prefs.getBoolean("bottom_bar", false));
        }
        return bottomBar.get();
    }

    public final void setPauseThumbLoader(boolean pauseThumbLoader) {
        editor.putBoolean("pause_thumb_loader", pauseThumbLoader);
        editor.commit();
        if (this.pauseThumbLoader != null) {
            this.pauseThumbLoader.set(pauseThumbLoader);
        }
    }

    public final boolean getAutoFolderPreview() {
        if (autoFolderPreview == null) {
            autoFolderPreview = new AtomicBoolean(prefs.getBoolean("auto_folder_preview", true));
        }
        return autoFolderPreview.get();
    }

    public final void setFullFilename(boolean fullFilename) {
        editor.putBoolean("full_filename", fullFilename);
        editor.commit();
        if (this.fullFilename != null) {
            this.fullFilename.set(fullFilename);
        }
    }

    public final boolean getOnlyFolderName() {
        if (onlyFolderName == null) {
            onlyFolderName = new AtomicBoolean(prefs.getBoolean("only_folder_name", false));
        }
        return onlyFolderName.get();
    }

    public final void setMergeTasks(boolean mergeTasks) {
        editor.putBoolean("merge_tasks", mergeTasks);
        editor.commit();
        if (this.mergeTasks != null) {
            this.mergeTasks.set(mergeTasks);
        }
    }

    public final boolean getHighlightVisited() {
        if (highlightVisited == null) {
            highlightVisited = new AtomicBoolean(prefs.getBoolean("highlight_visited", true));
        }
        return highlightVisited.get();
    }

    public final void setKeepLastModified(boolean keepLastModified) {
        editor.putBoolean("keep_last_modified", keepLastModified);
        editor.commit();
        if (this.keepLastModified != null) {
            this.keepLastModified.set(keepLastModified);
        }
    }

    public final boolean getPauseThumbLoader() {
        if (pauseThumbLoader == null) {
            // Defaults to true on devices with two CPUs or fewer.
            pauseThumbLoader = new AtomicBoolean(prefs.getBoolean("pause_thumb_loader", CommonUtils.cpuCount <= 2));
        }
        return pauseThumbLoader.get();
    }

    public final void setViewResetZoom(boolean viewResetZoom) {
        editor.putBoolean("view_reset_zoom", viewResetZoom);
        editor.commit();
        if (this.viewResetZoom != null) {
            this.viewResetZoom.set(viewResetZoom);
        }
    }

    public final boolean getFullFilename() {
        if (fullFilename == null) {
            fullFilename = new AtomicBoolean(prefs.getBoolean("full_filename", false));
        }
        return fullFilename.get();
    }

    public final void setFolderSize(boolean folderSize) {
        editor.putBoolean("folder_size", folderSize);
        editor.commit();
        if (this.folderSize != null) {
            this.folderSize.set(folderSize);
        }
    }

    public final boolean getMergeTasks() {
        if (mergeTasks == null) {
            mergeTasks = new AtomicBoolean(prefs.getBoolean("merge_tasks", false));
        }
        return mergeTasks.get();
    }

    public final void setAutoUpdate(boolean autoUpdate) {
        editor.putBoolean("auto_update", autoUpdate);
        editor.commit();
        if (this.autoUpdate != null) {
            this.autoUpdate.set(autoUpdate);
        }
    }

    public final boolean getKeepLastModified() {
        if (keepLastModified == null) {
            keepLastModified = new AtomicBoolean(prefs.getBoolean("keep_last_modified", false));
        }
        return keepLastModified.get();
    }

    public final void setAllowRoot(boolean allowRoot) {
        editor.putBoolean("allow_root", allowRoot);
        editor.commit();
        if (this.allowRoot != null) {
            this.allowRoot.set(allowRoot);
        }
    }

    public final boolean getViewResetZoom() {
        if (viewResetZoom == null) {
            viewResetZoom = new AtomicBoolean(prefs.getBoolean("view_reset_zoom", true));
        }
        return viewResetZoom.get();
    }

    public final void setShowTabBar(boolean showTabBar) {
        editor.putBoolean("show_tab_bar", showTabBar);
        editor.commit();
        if (this.showTabBar != null) {
            this.showTabBar.set(showTabBar);
        }
    }

    public final boolean getShellEverywhere() {
        if (shellEverywhere == null) {
            shellEverywhere = new AtomicBoolean(prefs.getBoolean("shell_everywhere", false));
        }
        return shellEverywhere.get();
    }

    public final void setShowToolBar(boolean showToolBar) {
        editor.putBoolean("show_tool_bar", showToolBar);
        editor.commit();
        if (this.showToolBar != null) {
            this.showToolBar.set(showToolBar);
        }
    }

    public final boolean getFolderSize() {
        if (folderSize == null) {
            folderSize = new AtomicBoolean(prefs.getBoolean("folder_size", false));
        }
        return folderSize.get();
    }

    public final void setOpenArchive(boolean openArchive) {
        editor.putBoolean("open_archive", openArchive);
        editor.commit();
        if (this.openArchive != null) {
            this.openArchive.set(openArchive);
        }
    }

    public final boolean getAutoUpdate() {
        if (autoUpdate == null) {
            autoUpdate = new AtomicBoolean(prefs.getBoolean("auto_update", false));
        }
        return autoUpdate.get();
    }

    public final void setEnableLogging(boolean enableLogging) {
        editor.putBoolean("enable_logging", enableLogging);
        editor.commit();
        if (this.enableLogging != null) {
            this.enableLogging.set(enableLogging);
        }
    }

    public final boolean getAllowRoot() {
        if (allowRoot == null) {
            allowRoot = new AtomicBoolean(prefs.getBoolean("allow_root", true));
        }
        return allowRoot.get();
    }

    public final void setCacheThumbs(boolean cacheThumbs) {
        editor.putBoolean("cache_thumbs", cacheThumbs);
        editor.commit();
        if (this.cacheThumbs != null) {
            this.cacheThumbs.set(cacheThumbs);
        }
    }

    public final boolean getShowTabBar() {
        if (showTabBar == null) {
            showTabBar = new AtomicBoolean(prefs.getBoolean("show_tab_bar", true));
        }
        return showTabBar.get();
    }

    public final void setFullWakeLock(boolean fullWakeLock) {
        editor.putBoolean("full_wake_lock", fullWakeLock);
        editor.commit();
        if (this.fullWakeLock != null) {
            this.fullWakeLock.set(fullWakeLock);
        }
    }

    public final boolean getShowToolBar() {
        if (showToolBar == null) {
            showToolBar = new AtomicBoolean(prefs.getBoolean("show_tool_bar", true));
        }
        return showToolBar.get();
    }

    /**
     * Raw access with no cache; reading a key stored with another type throws ClassCastException.
     */
    public final String getString(String key) {
        return prefs.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public final void putString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * These raw writers bypass the cache fields. A key that a getter has already cached keeps its
     * old value there until the cache is cleared.
     */
    public final void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    public final String get(String key) {
        return getString(key);
    }

    public final void put(String key, String value) {
        putString(key, value);
    }

    /**
     * Uncached reads: these keys are looked up on every call.
     */
    public final boolean isBarHighlightDisabled() {
        return prefs.getBoolean("bar_highlight_disabled", false);
    }

    public final boolean keepMediaInfo() {
        return prefs.getBoolean("keep_media_info", true);
    }

    public final boolean useLabelAsApkName() {
        return prefs.getBoolean("label_as_apk_name", false);
    }

    // The names other parts of the app use for the settings above.

    public final String getLastPath() {
        // Same stored value as getDefaultFolder, so writing through either name changes both.
        return getDefaultFolder();
    }

    public final void setLastPath(String path) {
        setDefaultFolder(path);
    }

    public final int getNavigatorMode() {
        return getDrawerMode();
    }

    public final void setNavigatorMode(int mode) {
        setDrawerMode(mode);
    }

    public final boolean isRecentVisible() {
        return getHasRecent();
    }

    public final boolean showTabs() {
        return getShowTabBar();
    }

    public final boolean checkPassword(String password) {
        return checkMainPassword(password);
    }

    /**
     * Reads the same comma-separated index list as isHiddenFile, so toggleHiddenFile changes this
     * result too.
     */
    public final boolean isBookmarked(int index) {
        return isHiddenFile(index);
    }

    /**
     * Same cached list as getSkinList, including its padding to skinSlots entries.
     */
    public final List<String> getCustomThemeValues() {
        return getSkinList();
    }

    /**
     * The startup lock asks for the main password, or for a new one while none has been set.
     */
    public final boolean checkAccess(String path) {
        // The result depends only on the startup password flag: it is true while the flag is off,
        // and path is not read.
        return !getStartupPassword();
    }

    public final boolean isRootMode() {
        return getShellEverywhere();
    }

    public final boolean allowSystemWrite() {
        return getAllowRoot();
    }

    public final boolean isPreserveOwnership() {
        return getKeepLastModified();
    }

    public final boolean isFolderSizeEnabled() {
        return getFolderSize();
    }

    public final boolean useMediaFolderThumbs() {
        return getAutoFolderPreview();
    }

    public final Charset getZipCharset() {
        return getArchiveCharset();
    }

    /**
     * The address of a paste service that the log is sent to (HasteBin, PasteBin): the service's
     * own, unless the setting "paste_server" (or the system property "paste.server") names one
     * server for both.
     */
    public final String getPasteServer(String service) {
        // Read on every call: the stored setting wins, then the system property, then the address
        // passed in.
        return prefs.getString("paste_server", System.getProperty("paste.server", service));
    }

    /**
     * The address of a tag look-up service (MusicBrainz, iTunes search, Cover Art Archive): the
     * service's own, unless the setting "tag_server" (or the system property "tag.server") names
     * one server for all of them.
     */
    public final String getTagServer(String service) {
        // Same precedence as getPasteServer, with its own key and property.
        return prefs.getString("tag_server", System.getProperty("tag.server", service));
    }
}
