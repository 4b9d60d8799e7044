package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Process;
import android.os.StrictMode;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BaseActivity;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * App-wide helpers: toasts, keyboard and clipboard, the app's cache and temp folders, path and
 * name strings, and colors as theme keys.
 */
public final class AppUtils {

    /**
     * On startup, temp entries younger than this are kept: a file shared with another app in the
     * last session may still be read by it. Exit clears them all.
     */
    static final long TEMP_MAX_AGE = 24L * 60 * 60 * 1000;

    // Characters that FAT, NTFS and SMB refuse in a file name.
    private static final Pattern illegalNameChars = Pattern.compile("[\\\\/:*?\"<>|\\x00-\\x1f]");

    private static Handler uiHandler;
    private static Toast lastToast;

    private static Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    // Threads

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * An interrupt ends the wait early and is kept on the thread, so loops that check
     * isInterrupted still stop.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Toasts

    /**
     * Shows msg, a string resource id (Integer) or any text, on the main thread. Nothing is shown
     * when toasts are turned off in the settings. With replace set, the toast still showing is
     * cancelled first instead of queueing behind it.
     */
    public static void showToast(final Context context, final Object msg, final int duration, final boolean replace) {
        if (msg == null || AppImpl.prefs != null && !AppImpl.prefs.getShowToasts()) {
            return;
        }
        if (!isMainThread()) {
            getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    showToast(context, msg, duration, replace);
                }
            });
            return;
        }
        CharSequence text = msg instanceof Integer ? ResourceHelper.getText((Integer) msg)
                : msg instanceof CharSequence ? (CharSequence) msg : String.valueOf(msg);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (replace && lastToast != null) {
            lastToast.cancel();
        }
        lastToast = Toast.makeText(context != null ? context : CommonUtils.appContext, text, duration);
        lastToast.show();
    }

    public static void showToast(Context context, Object msg, int duration) {
        showToast(context, msg, duration, false);
    }

    public static void showToast(Context context, Object msg) {
        showToast(context, msg, Toast.LENGTH_SHORT, false);
    }

    /**
     * Queues the toast on the main thread with the application context, from any thread.
     */
    public static void postToast(final Object msg, final int duration) {
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                showToast(CommonUtils.appContext, msg, duration, false);
            }
        });
    }

    public static void postToast(Object msg) {
        postToast(msg, Toast.LENGTH_SHORT);
    }

    /**
     * On the main thread the toast goes at once, so one shown right after is not cancelled too.
     */
    public static void cancelToast() {
        if (!isMainThread()) {
            getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    cancelToast();
                }
            });
        } else if (lastToast != null) {
            lastToast.cancel();
            lastToast = null;
        }
    }

    // Keyboard, clipboard, dialogs, intents

    public static void updateKeyboard(Context context, View view, boolean show) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) (context != null ? context : CommonUtils.appContext)
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        updateKeyboard(activity, view != null ? view : activity.getWindow().getDecorView(), false);
    }

    public static void copyToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) CommonUtils.appContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
    }

    public static <T> void showListDialog(Activity activity, List<T> items) {
        new ListDialog(activity, null, null).setList(items, null, false).show();
    }

    /**
     * False when no installed app handles the address.
     */
    public static boolean openUrl(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        } catch (Throwable e) {
            DebugLog.logErrorTag("AppUtils", "OPEN_URL > " + PathUtils.describeError(e));
            return false;
        }
    }

    /**
     * The files of a SEND or SEND_MULTIPLE intent, in the order given.
     */
    public static Set<FileInfo> getSharedStreams(Intent intent, boolean useUriFs) {
        Set<FileInfo> files = new LinkedHashSet<>();
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                for (Parcelable p : streams) {
                    if (p instanceof Uri) {
                        uris.add((Uri) p);
                    }
                }
            }
        } else {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) {
                uris.add((Uri) stream);
            } else if (intent.getData() != null) {
                uris.add(intent.getData());
            }
        }
        for (Uri uri : uris) {
            files.add(BaseActivity.createFileInfo(intent, uri, useUriFs));
        }
        return files;
    }

    /**
     * Content uris of the media store and of providers that expose the file path (the "_data"
     * column) become file uris when that file can be read; other uris come back unchanged.
     */
    public static Uri resolveContentUri(Uri uri) {
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
            return uri;
        }
        Cursor cursor = null;
        try {
            cursor = CommonUtils.appContext.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                    return Uri.fromFile(new File(path));
                }
            }
        } catch (Throwable e) {
            DebugLog.logDebugTag("AppUtils", "RESOLVE_URI > " + uri + " > " + PathUtils.describeError(e));
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return uri;
    }

    /**
     * With appShortcut set, the entry goes to the menu of the app's launcher icon (Android 7.1
     * and later); otherwise, and on older versions, it is pinned to the home screen. Shortcuts
     * for a file open it in the target activity. Returns the launch intent, or null on failure.
     */
    @TargetApi(26)
    public static Intent createShortcut(Activity activity, Class<?> target, boolean appShortcut, FileInfo file, String name, Bitmap icon) {
        try {
            Intent launch = new Intent(activity, target);
            if (file != null) {
                launch.setAction(Intent.ACTION_VIEW);
                launch.setData(file.path.startsWith("/") ? Uri.fromFile(new File(file.path)) : Uri.parse(file.path));
            } else {
                launch.setAction(Intent.ACTION_MAIN);
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (AndroidVersion.atLeastSdk25() && (appShortcut || AndroidVersion.atLeastSdk26())) {
                ShortcutManager manager = activity.getSystemService(ShortcutManager.class);
                ShortcutInfo info = new ShortcutInfo.Builder(activity, name + ":" + launch.getDataString())
                        .setShortLabel(name)
                        .setIcon(icon != null ? Icon.createWithBitmap(icon)
                                : Icon.createWithResource(activity, activity.getApplicationInfo().icon))
                        .setIntent(launch)
                        .build();
                boolean added = appShortcut ? manager.addDynamicShortcuts(Collections.singletonList(info))
                        : manager.requestPinShortcut(info, null);
                return added ? launch : null;
            }
            Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
            install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            if (icon != null) {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            } else {
                install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, activity.getApplicationInfo().icon));
            }
            activity.sendBroadcast(install);
            return launch;
        } catch (Throwable e) {
            DebugLog.logErrorTag("AppUtils", "SHORTCUT > " + PathUtils.describeError(e));
            return null;
        }
    }

    /**
     * True while any of the given services of this app runs.
     */
    public static boolean isServiceRunning(Class<?>... services) {
        ActivityManager am = (ActivityManager) CommonUtils.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> running = am.getRunningServices(Integer.MAX_VALUE);
        if (running != null) {
            for (ActivityManager.RunningServiceInfo info : running) {
                for (Class<?> service : services) {
                    if (service.getName().equals(info.service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void vibrate2(long millis) {
        Vibrator vibrator = (Vibrator) CommonUtils.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(millis);
        }
    }

    /**
     * From Android 7 a file:// uri handed to another app ends the app; the default VM policy
     * lets it pass, as before.
     */
    public static void disableFileUriExposure() {
        if (AndroidVersion.atLeastSdk24()) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
    }

    public static int getAppUid() {
        return Process.myUid();
    }

    // Cache, temp and files folders

    /**
     * The app's external cache folder, or its internal one when there is no external storage. It
     * holds "temp" and the logs.
     */
    public static String getCachePath() {
        File dir = CommonUtils.appContext.getExternalCacheDir();
        if (dir == null) {
            dir = CommonUtils.appContext.getCacheDir();
        }
        return dir.getPath();
    }

    public static void ensureCacheDirs(String... names) {
        for (String name : names) {
            File dir = new File(getCachePath(), name);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }
    }

    /**
     * Made again when missing, as callers write into it at once.
     */
    public static String getTempPath() {
        ensureCacheDirs("temp");
        return joinPath(getCachePath(), "temp");
    }

    /**
     * With all set (on exit) the temp folder is emptied; otherwise (on startup) only entries older
     * than TEMP_MAX_AGE go.
     */
    public static void clearTempFiles(boolean all) {
        File[] files = new File(getTempPath()).listFiles();
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - TEMP_MAX_AGE;
        for (File f : files) {
            if (all || f.lastModified() < oldest) {
                FileSystemProvider.deleteRecursive(f);
            }
        }
    }

    public static File fileInCacheDir(String name) {
        return new File(CommonUtils.appContext.getCacheDir(), name);
    }

    public static File fileInExternalCache(String name) {
        return new File(getCachePath(), name);
    }

    public static File fileInFilesDir(String name) {
        return new File(CommonUtils.appContext.getFilesDir(), name);
    }

    // Items

    public static boolean isVisibleItem(FileInfo item, boolean showHidden) {
        return showHidden || !item.isHidden();
    }

    /**
     * The name without its extension; folders (the remote flag) keep the whole name.
     */
    public static String getItemName(FileInfo item) {
        return item.remote ? item.getName() : stripExtension(item.getName());
    }

    /**
     * The app whose Android/data or Android/obb folder this is, when it is installed, else null.
     */
    public static String getOwnerPackage(FileInfo folder) {
        String parent = getParentPath(folder.path);
        if (parent.endsWith("/Android/data") || parent.endsWith("/Android/obb")) {
            String name = PathUtils.getFileName(folder.path);
            try {
                CommonUtils.appContext.getPackageManager().getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return null;
    }

    /**
     * True when every item is a readable folder with nothing in it.
     */
    public static boolean areAllEmptyFolders(Collection<FileInfo> items) {
        for (FileInfo item : items) {
            String[] names = new File(item.path).list();
            if (names == null || names.length > 0) {
                return false;
            }
        }
        return true;
    }

    public static Typeface loadTypeface(FileInfo font) {
        return Typeface.createFromFile(font.path);
    }

    // The sample drawn in a font's own typeface on its icon.
    public static String getIconGlyph(String extension) {
        return "Aa";
    }

    // Paths

    /**
     * "/a" with "b" and "/a/" with "/b" both give "/a/b"; "" with "b" gives "/b".
     */
    public static String joinPath(String parent, String name) {
        if (parent.endsWith("/")) {
            return name.startsWith("/") ? parent + name.substring(1) : parent + name;
        }
        return name.startsWith("/") ? parent + name : parent + "/" + name;
    }

    /**
     * "/a/b" and "/a/b/" give "/a", "/a" gives "/", and a name without a slash gives "". A root
     * such as "/" or "ftp://host" is its own parent.
     */
    public static String getParentPath(String path) {
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            return path;
        }
        int end = path.endsWith("/") ? path.length() - 1 : path.length();
        int slash = path.lastIndexOf('/', end - 1);
        if (slash < 0) {
            return "";
        }
        int scheme = path.indexOf("://");
        if (scheme >= 0 && slash <= scheme + 2) {
            return path;
        }
        return slash == 0 ? "/" : path.substring(0, slash);
    }

    /**
     * Repeated slashes become one and a trailing one is dropped, except for the root; the "//" of
     * a scheme stays. Null and "" come back as they are.
     */
    public static String normalizePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        int scheme = path.indexOf("://");
        int start = scheme >= 0 ? scheme + 3 : 0;
        StringBuilder sb = new StringBuilder(path.substring(0, start));
        for (int i = start; i < path.length(); i++) {
            char c = path.charAt(i);
            if (c != '/' || sb.length() == start || sb.charAt(sb.length() - 1) != '/') {
                sb.append(c);
            }
        }
        if (sb.length() > start + 1 && sb.charAt(sb.length() - 1) == '/') {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    // An http or https address, which a player opens by itself.
    public static boolean isWebUrl(String path) {
        return path.regionMatches(true, 0, "http://", 0, 7) || path.regionMatches(true, 0, "https://", 0, 8);
    }

    /**
     * Resolves "." and ".." segments of a relative path: "text/../a.xhtml" gives "a.xhtml".
     */
    public static String normalizeDots(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/", -1)) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else if (!part.equals(".")) {
                parts.add(part);
            }
        }
        return TextUtils.join("/", parts);
    }

    /**
     * Keeps the trailing slash: "text/toc.ncx" gives "text/"; a path without a slash comes back
     * unchanged.
     */
    public static String stripLastSegment(String path) {
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : path;
    }

    public static String stripFragment(String path) {
        int hash = path.indexOf('#');
        return hash >= 0 ? path.substring(0, hash) : path;
    }

    // The part after '#', or null.
    public static String getFragment(String path) {
        int hash = path.indexOf('#');
        return hash >= 0 ? path.substring(hash + 1) : null;
    }

    /**
     * Drops the last extension of the name or path: "folder.9.png" gives "folder.9". Dots in
     * folder names and a leading dot (".nomedia") are kept.
     */
    public static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf('/') + 1 ? name.substring(0, dot) : name;
    }

    /**
     * Replaces each character that file systems refuse in a name with '_'; null stays null.
     */
    public static String sanitizeName(String name) {
        return name == null ? null : illegalNameChars.matcher(name).replaceAll("_");
    }

    /**
     * Sanitizes only the last segment, the name; the folders and any scheme are kept.
     */
    public static String buildSafePath(String path) {
        int slash = path.lastIndexOf('/');
        return path.substring(0, slash + 1) + sanitizeName(path.substring(slash + 1));
    }

    // Strings

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    // Runs of white space, line breaks included, become one space.
    public static String trimText(String s) {
        return s.trim().replaceAll("\\s+", " ");
    }

    // Title case: "hello WORLD" gives "Hello World".
    public static String capitalize(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        boolean start = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(start ? Character.toUpperCase(c) : Character.toLowerCase(c));
            start = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    // Only the first letter is raised: "français" gives "Français".
    public static String normalizeLabel(String label) {
        return TextUtils.isEmpty(label) ? label : label.substring(0, 1).toUpperCase(Locale.getDefault()) + label.substring(1);
    }

    // "java.io.IOException: No space" gives "No space"; text without ": " is kept.
    public static String afterColon(String s) {
        int colon = s.indexOf(": ");
        return colon >= 0 ? s.substring(colon + 2).trim() : s;
    }

    // Text placed in an HTML page.
    public static String toErrorText(String s) {
        return TextUtils.htmlEncode(s);
    }

    public static String formatTwoDigits(int n) {
        return String.format(Locale.US, "%02d", n);
    }

    // 0 for null or text that is not a number.
    public static float parseFloatSafe(String s) {
        try {
            return Float.parseFloat(s);
        } catch (Throwable e) {
            return 0f;
        }
    }

    /**
     * Splits from index start at the separator, skipping empty parts. With limit above 0 at most
     * limit parts come back, the last holding the rest of the text: "a:b:c" with ':' and limit 2
     * gives "a" and "b:c".
     */
    public static ArrayList<String> splitString(String s, char separator, int start, int limit) {
        ArrayList<String> parts = new ArrayList<>();
        int i = start;
        while (i < s.length()) {
            if (s.charAt(i) == separator) {
                i++;
                continue;
            }
            int next = limit > 0 && parts.size() == limit - 1 ? -1 : s.indexOf(separator, i);
            if (next < 0) {
                next = s.length();
            }
            parts.add(s.substring(i, next));
            i = next + 1;
        }
        return parts;
    }

    public static String[] splitString(String s, char separator) {
        List<String> parts = splitString(s, separator, 0, 0);
        return parts.toArray(new String[parts.size()]);
    }

    // Splits at the literal separator and keeps empty parts.
    public static String[] splitIntoParts(String s, String separator) {
        return PathUtils.splitByPattern(s, Pattern.quote(separator));
    }

    /**
     * The matches of token, at most limit of them when limit is above 0; the last one reaches to
     * the end of the text, so a name with spaces stays whole.
     */
    public static String[] splitByPattern(String s, Pattern token, int limit) {
        List<String> parts = new ArrayList<>();
        Matcher m = token.matcher(s);
        while (m.find()) {
            if (limit > 0 && parts.size() == limit - 1) {
                parts.add(s.substring(m.start()));
                break;
            }
            parts.add(m.group());
        }
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * The offsets of each of the given chars in text, or of the line feeds when none are given.
     */
    public static List<Integer> indexesOf(String text, char[] chars) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (chars.length == 0 ? c == '\n' : indexOf(chars, c) >= 0) {
                result.add(i);
            }
        }
        return result;
    }

    private static int indexOf(char[] chars, char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A case-insensitive matcher, reset with each name to test; a bad pattern throws.
     */
    public static Matcher createTestMatcher(String regex) {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher("");
    }

    /**
     * The form Properties.load reads back, escapes included, as AppSettings.loadProperties does.
     */
    public static String propertiesToString(Properties properties) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            properties.store(out, null);
            return out.toString("ISO-8859-1");
        } catch (IOException e) {
            return "";
        }
    }

    // Colors and styled text

    public static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0xFFFFFF);
    }

    public static int parseColor(String value, int alpha) {
        return withAlpha(Color.parseColor(value), alpha);
    }

    /**
     * The form Color.parseColor and the theme read: "#AARRGGBB", "#RRGGBB" without alpha (as CSS
     * takes it), and without the '#' when hash is false.
     */
    public static String formatColor(int color, boolean hash, boolean alpha) {
        String hex = alpha ? String.format(Locale.US, "%08X", color) : String.format(Locale.US, "%06X", color & 0xFFFFFF);
        return hash ? "#" + hex : hex;
    }

    public static CharSequence colorize(CharSequence text, int color) {
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * The label as it is, then the value in color and, when given, at textSize pixels.
     */
    public static CharSequence formatLabel(CharSequence label, CharSequence value, int color, int textSize) {
        SpannableStringBuilder sb = new SpannableStringBuilder(label).append(value);
        int start = label.length();
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (textSize > 0) {
            sb.setSpan(new AbsoluteSizeSpan(textSize), start, sb.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    public static CharSequence formatLabel(CharSequence label, CharSequence value, int color) {
        return formatLabel(label, value, color, 0);
    }

    // Touch

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }

    // The distance between the first two pointers.
    public static int touchDistance(MotionEvent event) {
        return distance((int) (event.getX(0) - event.getX(1)), (int) (event.getY(0) - event.getY(1)));
    }
}
