import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import com.fenbemex.test.FreshProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric, its host here, as the README says:
 * <pre>mvn -q -o test -Dtest=Start [-Dfiles=DIR] [-Dopen=FILE [-Dcontent]] [-Dusb=IMAGE] [-Dsteps="click:Name;longclick:Name;type:Text;key:ENTER;scroll:Name;back;detach;attach"]</pre>
 * (swipeleft:Name, swiperight:Name, pinchout:Name and pinchin:Name draw fingers across the view;
 * -Dother=ACTION,... installs another app that takes those actions)
 * -Dfiles copies DIR into the storage root first; -Dopen copies FILE into the storage's Download folder and sends
 * the VIEW intent for it instead of the launcher intent; -Dsteps runs the given user actions one after another (type: fills
 * the focused field, else the first, "\\n" a new line; an empty field is found by its hint; restart ends the process and starts
 * the app again). It writes target/screen.png after each step and prints the texts on screen. A web view's page on this machine
 * (-Dcloud.server= points the clouds at a stand-in) is fetched as a browser would, its redirects handed to the view's client.
 * -Dusb plugs in a USB stick holding the disk image IMAGE once the app runs; detach pulls it out, attach
 * plugs it in again. An activity that finishes hands its result to the one below, which is shown again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h760dp")
public class Start {

    @Test
    public void start() throws Exception {
        com.fenbemex.test.DeviceWifi.connect();
        // The device's storage is mounted.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (System.getProperty("files") != null) {
            copy(new File(System.getProperty("files")).toPath(), Environment.getExternalStorageDirectory().toPath());
        }
        if (System.getProperty("other") != null) {
            // -Dother=ACTION,...: another app on the device takes these actions on files of any type.
            android.content.ComponentName other = new android.content.ComponentName("org.example.other", "org.example.other.Main");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
            for (String action : System.getProperty("other").split(",")) {
                android.content.IntentFilter filter = new android.content.IntentFilter(action);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                filter.addDataType("*/*");
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
            }
        }
        for (String pkg : System.getProperty("installed", "").split(",")) { // -Dinstalled=PACKAGE,...: apps the device has (add-ons)
            if (!pkg.isEmpty()) {
                android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
                info.packageName = pkg;
                info.versionCode = Integer.MAX_VALUE;
                info.versionName = "installed";
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            }
        }
        Intent intent;
        if (System.getProperty("open") != null) {
            // What another app sends: a file in shared storage, typed as Android's map types it, else as the app does.
            File given = new File(System.getProperty("open")).getAbsoluteFile();
            File file = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/" + given.getName());
            file.getParentFile().mkdirs();
            Files.copy(given.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
                    type != null ? type : app.util.MimeTypes.getMimeType(ext));
            if (Boolean.getBoolean("content")) { // -Dcontent: as another app's content uri, which names no file
                OtherAppFiles.shared = file;
                Robolectric.setupContentProvider(OtherAppFiles.class, "files.other.app");
                intent.setDataAndType(Uri.parse("content://files.other.app/document/7"), intent.getType());
            }
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        Activity activity = launch(intent);
        show(activity, "start");
        java.util.Deque<Activity> below = new java.util.ArrayDeque<>(); // activities that wait for a result
        android.hardware.usb.UsbDevice stick = null; // -Dusb=IMAGE: a USB stick holding the disk image is plugged in
        if (System.getProperty("usb") != null) {
            stick = com.fenbemex.test.UsbStickShadow.attach(new File(System.getProperty("usb")), true);
            settle();
            show(activity, "usb");
        }
        String steps = System.getProperty("steps");
        if (steps != null) {
            for (String step : steps.split(";")) {
                String[] parts = step.split(":", 2);
                switch (parts[0]) {
                    case "detach": com.fenbemex.test.UsbStickShadow.detach(stick); break; // the stick is pulled out
                    case "attach": stick = com.fenbemex.test.UsbStickShadow.attach(new File(System.getProperty("usb")), true); break; // and plugged in again
                    case "scroll": scrollTo(parts[1]); break;
                    case "click": FreshProcess.tap(find(parts[1]), false); break;
                    case "longclick": FreshProcess.tap(find(parts[1]), true); break;
                    case "swipeleft": FreshProcess.drag(find(parts[1]), -300, 0); break;
                    case "swiperight": FreshProcess.drag(find(parts[1]), 300, 0); break;
                    case "pinchout": FreshProcess.drag(find(parts[1]), 0, 300); break;
                    case "pinchin": FreshProcess.drag(find(parts[1]), 0, -300); break;
                    case "type": editText(roots().get(roots().size() - 1)).setText(parts[1].replace("\\n", "\n")); break;
                    case "key": editText(roots().get(roots().size() - 1)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + parts[1]))); break;
                    case "back": activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); break;
                    case "restart": activity = restart(); break;
                    default: throw new IllegalArgumentException(step);
                }
                settle();
                if (browse()) {
                    settle();
                }
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null && (started.getComponent() == null ? RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(new Intent(started).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0) == null
                        : !started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))) {
                    System.out.println("SENT (to another app) " + started + " " + started.getExtras());
                } else if (started != null && started.getComponent() != null && started.getComponent().getClassName().equals(activity.getClass().getName())
                        && activity.getPackageManager().getActivityInfo(started.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK) {
                    // A singleTask screen that runs gets the intent itself, as Android hands it on.
                    System.out.println("NEW INTENT " + started + " " + started.getExtras());
                    org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, started);
                    settle();
                } else if (started != null) {
                    below.push(activity);
                    activity = launch(started);
                } else if (activity.isFinishing() && !below.isEmpty()) { // back to the activity below, with the result
                    shadowOf(below.peek()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    for (int i = controllers.size() - 1; i >= 0; i--) {
                        if (controllers.get(i).get() == activity) {
                            controllers.remove(i).pause().stop().destroy();
                        }
                    }
                    for (View root : roots()) { // and its dialogs close with it
                        android.content.Context owner = root.getContext();
                        while (owner instanceof android.content.ContextWrapper && owner != activity) {
                            owner = ((android.content.ContextWrapper) owner).getBaseContext();
                        }
                        if (owner == activity) {
                            activity.getWindowManager().removeViewImmediate(root);
                        }
                    }
                    activity = below.pop();
                    settle();
                }
                show(activity, step);
            }
        }
    }

    /** Scrolls the lists of the window in front down, most of a page at a time, until a view reads the text. */
    private static void scrollTo(String text) throws Exception {
        for (int page = 0; page < 50 && find(roots().get(roots().size() - 1), text, new java.util.ArrayList<>()) == null; page++) {
            scrollLists(roots().get(roots().size() - 1));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    private static void scrollLists(View view) {
        if (view instanceof android.widget.ListView && view.isShown()) {
            ((android.widget.ListView) view).scrollListBy(view.getHeight() * 2 / 3);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            scrollLists(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Another app's files, which it shares by content uris: the one file given to -Dopen. */
    public static final class OtherAppFiles extends android.content.ContentProvider {
        static File shared;

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] {
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE });
            cursor.addRow(new Object[] { shared.getName(), shared.length() });
            return cursor;
        }
        @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(shared, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The first text field shown in the window. */
    private static android.widget.EditText editText(View view) {
        if (view.findFocus() instanceof android.widget.EditText && view.findFocus().isShown()) {
            return (android.widget.EditText) view.findFocus();
        }
        if (view instanceof android.widget.EditText && view.isShown()) {
            return (android.widget.EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Starts the activity that the manifest maps the intent to, as Android would. */
    private static Activity launch(Intent intent) throws Exception {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        System.out.println("START " + name + " " + intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        Activity activity = controller.get();
        // The user allows the permissions that the app asks for.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            shadowOf(activity).getNextStartedActivity();
        }
        settle();
        return activity;
    }

    private static final java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.ArrayList<>();

    /** The process ends (its activity is destroyed, what it held in memory is gone) and the launcher starts the app again. */
    private static Activity restart() throws Exception {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            controllers.remove(i).pause().stop().destroy();
        }
        com.fenbemex.provider.ArchiveResolver.clearCache();
        // a new process has not created the database it opens
        Field created = com.fenbemex.resources.UriDatabase.class.getDeclaredField("created");
        created.setAccessible(true);
        created.set(null, false);
        FreshProcess.start();
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * The browser's part for the web views on screen, which load nothing under Robolectric: a page newly asked for
     * on this machine (the cloud stand-in, through the cloud_server setting) is fetched; a redirect goes to the
     * view's client as a browser hands it on, and is followed when the client lets it load; a page that came is
     * reported finished. Whether anything was done.
     */
    private static boolean browse() throws Exception {
        boolean done = false;
        for (View root : roots()) {
            for (android.webkit.WebView view : webViews(root, new java.util.ArrayList<>())) {
                // a browser drops tabs and line breaks from an address
                String url = shadowOf(view).getLastLoadedUrl() != null ? shadowOf(view).getLastLoadedUrl().replaceAll("[\t\n\r]", "") : null;
                if (url == null || url.equals(browsed.get(view)) || !url.matches("https?://(127\\.[0-9.]+|localhost)(:[0-9]+)?(/.*)?")) {
                    continue;
                }
                browsed.put(view, url);
                done = true;
                android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
                for (int hops = 0; hops < 10 && url.matches("https?://(127\\.[0-9.]+|localhost)(:[0-9]+)?(/.*)?"); hops++) {
                    // and escapes its spaces
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url.replace(" ", "%20")).openConnection();
                    c.setInstanceFollowRedirects(false);
                    int code = c.getResponseCode();
                    String to = c.getHeaderField("Location");
                    c.disconnect();
                    System.out.println("BROWSER " + code + " " + url + (to != null ? " -> " + to : ""));
                    if (code / 100 != 3 || to == null) {
                        client.onPageFinished(view, url);
                        break;
                    }
                    if (client.shouldOverrideUrlLoading(view, to)) {
                        break;
                    }
                    url = com.fenbemex.http.RestUtil.route(to).replaceAll("[\t\n\r]", "");
                }
            }
        }
        return done;
    }

    /** The page each web view was last asked for and got. */
    private static final java.util.Map<View, String> browsed = new java.util.WeakHashMap<>();

    private static java.util.List<android.webkit.WebView> webViews(View view, java.util.List<android.webkit.WebView> found) {
        if (view instanceof android.webkit.WebView && view.isShown()) {
            found.add((android.webkit.WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Lets the main looper and the program's worker threads run until nothing is left to do. */
    private static void settle() throws Exception {
        FreshProcess.settle(Integer.getInteger("settle", 30)); // -Dsettle=ROUNDS of 100 ms
        shadowOf(Looper.getMainLooper()).idle();
        // The display's frames: each window is drawn again, as the screen does while something moves.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 5; i++) {
            for (View root : roots()) {
                root.draw(frame);
            }
        }
    }

    /** The windows on screen, bottom first: the activity's, then its dialogs and popups. */
    @SuppressWarnings("unchecked")
    private static java.util.List<View> roots() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new java.util.ArrayList<>((java.util.List<View>) views.get(global.getMethod("getInstance").invoke(null)));
    }

    /** The view on screen whose text (or drawn text, tag, description) is the given one, topmost first. */
    private static View find(String text) throws Exception {
        java.util.List<View> roots = roots();
        // "Text#N": the Nth view of that text in the topmost window that has one.
        int nth = text.matches(".*#\\d+") ? Integer.parseInt(text.substring(text.lastIndexOf('#') + 1)) : 0;
        text = nth > 0 ? text.substring(0, text.lastIndexOf('#')) : text;
        for (int i = roots.size() - 1; i >= 0; i--) {
            java.util.List<View> all = new java.util.ArrayList<>();
            View found = find(roots.get(i), text, all);
            found = nth > 0 ? (all.size() >= nth ? all.get(nth - 1) : null) : found;
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("nothing on screen reads " + text);
    }

    private static View find(View view, String text, java.util.List<View> all) {
        View found = null;
        // "Text*" finds a view whose text starts so (a path under the run's own storage folder).
        if (view.isShown() && (text.endsWith("*") && textOf(view) != null ? textOf(view).startsWith(text.substring(0, text.length() - 1)) : text.equals(textOf(view)))) {
            found = view;
            all.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = find(group.getChildAt(i), text, all);
                if (child != null) {
                    found = child;
                }
            }
        }
        return found;
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            return text.getText().length() == 0 && text.getHint() != null ? String.valueOf(text.getHint()) : String.valueOf(text.getText());
        }
        for (Class<?> c = view.getClass(); c != View.class && c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (android.text.Layout.class.isAssignableFrom(f.getType())) {
                    try {
                        f.setAccessible(true);
                        Object layout = f.get(view);
                        if (layout != null) {
                            return String.valueOf(((android.text.Layout) layout).getText());
                        }
                    } catch (IllegalAccessException ignored) {
                    }
                }
            }
        }
        return view.getTag() instanceof CharSequence ? view.getTag().toString()
                : view.getContentDescription() != null ? view.getContentDescription().toString() : null;
    }

    private static void print(View view, String indent, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String text = textOf(view);
        if (text != null && !text.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
        }
        if (view instanceof android.webkit.WebView) {
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL();
            out.append(indent).append("WebView url: ").append(shadowOf((android.webkit.WebView) view).getLastLoadedUrl()).append(data == null ? ""
                    : ", base: " + data.baseUrl + ", " + data.mimeType + ": " + data.data).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    private static void show(Activity activity, String step) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder texts = new StringBuilder();
        for (View root : roots()) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
            print(root, "", texts);
            texts.append("--\n");
        }
        File png = new File(System.getProperty("user.dir"), "target/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + step + " (" + activity.getClass().getSimpleName() + ", " + png + ")\n" + texts
                + "toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
