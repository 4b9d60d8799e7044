import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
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
import com.fenbemex.test.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program under Robolectric, its host here, as the README says:
 * <pre>mvn -q -o test -Dtest=Start [-Dfiles=DIR] [-Dopen=FILE [-Dcontent]] [-Dusb=IMAGE] [-Dmediastore] [-Dsteps="click:Name;longclick:Name;type:Text;key:ENTER;scroll:Name;seek:Percent;back;detach;attach"]</pre>
 * (swipeleft:Name, swiperight:Name, pinchout:Name and pinchin:Name draw fingers across the view; drop:Name onto Other
 * long-presses Name and draws it onto Other, swipe:Name onto Other draws a finger from one to the other;
 * -Dother=ACTION,... installs another app that takes those actions; broadcast:ACTION,key=value,... sends an automation app's broadcast)
 * -Dfiles copies DIR into the storage root first; -Dopen copies FILE into the storage's Download folder and sends
 * the VIEW intent for it instead of the launcher intent; -Dobex=DIR pairs a Bluetooth device serving DIR; -Dsteps runs the given user actions one after another (type: fills
 * the focused field, else the first, "\\n" a new line; an empty field is found by its hint, an icon by its description,
 * "Row>Name" is the view Name in the row that reads Row, "#name" the view of that id). It writes target/screen.png after each step and
 * prints the texts on screen. tile:NAME taps the quick-settings tile of that label, widget:NAME places the home-screen
 * widget of that label (and opens its configure screen) or, once placed, taps it (target/widget-*.png shows it),
 * notification:NAME taps the view NAME of a posted notification, wait:SECONDS lets the app run, so that other programs on this machine reach its servers;
 * restart ends the process and starts the app again. A web view's page on this machine
 * (-Dcloud.server= points the clouds at a stand-in) is fetched as a browser would, its redirects handed to the view's client.
 * -Dusb plugs in a USB stick holding the disk image IMAGE once the app runs; detach pulls it out, attach
 * plugs it in again. An activity that finishes hands its result to the one below, which is shown again.
 * At the end it copies the storage to target/storage.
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
        com.fenbemex.test.MediaDecoder.install();
        if (System.getProperty("obex") != null) {
            com.fenbemex.test.ObexDevice.pair(new File(System.getProperty("obex")));
        }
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
        if (System.getProperty("installer") != null) {
            // -Dinstaller: the system's package installer takes the VIEW and INSTALL_PACKAGE intents of an .apk, and the user lets the app install.
            android.content.ComponentName installer = new android.content.ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
            filter.addAction(Intent.ACTION_INSTALL_PACKAGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("file");
            filter.addDataScheme("content");
            filter.addDataType("application/vnd.android.package-archive");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, filter);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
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
        if (Boolean.getBoolean("mediastore")) { // -Dmediastore: the device's media store, where a song is made the ringtone (printed at the end)
            Robolectric.setupContentProvider(com.fenbemex.test.DeviceMediaStore.class, "media");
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
                    case "click": if (!tapLink(parts[1])) FreshProcess.tap(find(parts[1]), false); break;
                    case "longclick": FreshProcess.tap(find(parts[1]), true); break;
                    case "swipeleft": FreshProcess.drag(find(parts[1]), -300, 0); break;
                    case "swiperight": FreshProcess.drag(find(parts[1]), 300, 0); break;
                    case "pinchout": FreshProcess.drag(find(parts[1]), 0, 300); break;
                    case "pinchin": FreshProcess.drag(find(parts[1]), 0, -300); break;
                    case "drop": case "swipe": String[] ends = parts[1].split(" onto "); FreshProcess.dragOnto(find(ends[0]), find(ends[1]), parts[0].equals("drop")); break;
                    case "type": View top = roots().get(roots().size() - 1), focus = top.findFocus();
                        typeInto(focus != null && focus.onCheckIsTextEditor() ? focus : editText(top), parts[1].replace("\\n", "\n")); break;
                    case "key": top = roots().get(roots().size() - 1); focus = top.findFocus();
                        (focus != null && focus.onCheckIsTextEditor() ? focus : editText(top)).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + parts[1]))); break;
                    case "seek": seek(roots().get(roots().size() - 1), Integer.parseInt(parts[1])); break;
                    case "back": top = roots().get(roots().size() - 1); // the key goes to the window in front: a dialog, else the activity
                        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); break;
                    case "tile": {
                        // The system shows the tile (onStartListening), then passes on the tap.
                        TileService tile = (TileService) Services.get(named(parts[1], TileService.ACTION_QS_TILE, false));
                        tiles.put(parts[1], tile);
                        tile.onStartListening();
                        tile.onClick();
                        break;
                    }
                    case "widget": {
                        Class<?> provider = named(parts[1], AppWidgetManager.ACTION_APPWIDGET_UPDATE, true);
                        if (!widgets.containsKey(provider)) {
                            Intent configure = placeWidget(provider);
                            if (configure != null) {
                                activity = launch(configure);
                            }
                        } else {
                            shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widgets.get(provider))
                                    .findViewById(com.fenbemex.test.R.id.widget_toggle).performClick();
                        }
                        break;
                    }
                    case "notification": { // in the shade: a tap on the view of a posted notification that reads NAME
                        java.util.ArrayList<View> found = new java.util.ArrayList<>();
                        android.app.Notification tapped = null;
                        for (android.app.Notification n : shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                            android.widget.RemoteViews views = n.bigContentView != null ? n.bigContentView : n.contentView;
                            if (views != null && found.isEmpty()) {
                                views.apply(activity, null).findViewsWithText(found, parts[1], View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                                tapped = n;
                            }
                        }
                        if (!found.get(0).performClick()) { // a view without its own action: the notification opens its screen
                            tapped.contentIntent.send();
                        }
                        break;
                    }
                    case "wait": for (int i = 0; i < Integer.parseInt(parts[1]) * 10; i++) {
                            FreshProcess.settle(1);
                            Services.run();
                        }
                        break;
                    case "restart": activity = restart(); break;
                    case "broadcast": broadcast(parts[1]); break;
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
                while (activity.isFinishing() && controllers.size() > 1) {
                    // A finished screen goes away and the one under it shows again.
                    controllers.remove(controllers.size() - 1).pause().stop().destroy();
                    activity = controllers.get(controllers.size() - 1).get();
                }
                show(activity, step);
            }
        }
        if (Boolean.getBoolean("mediastore")) {
            for (String sound : new String[] { android.provider.Settings.System.RINGTONE, android.provider.Settings.System.NOTIFICATION_SOUND, android.provider.Settings.System.ALARM_ALERT }) {
                System.out.println("SETTING " + sound + "=" + android.provider.Settings.System.getString(activity.getContentResolver(), sound));
            }
        }
        // The storage as the run left it, for a look at the files it wrote.
        copy(Environment.getExternalStorageDirectory().toPath(), new File(System.getProperty("user.dir"), "target/storage").toPath());
    }

    /** Types the text into the field as a keyboard does: commits it at the caret through the field's input connection. */
    private static void typeInto(View field, String text) {
        if (field == null) {
            System.out.println("(no field takes typing)");
            return;
        }
        field.requestFocus();
        field.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText(text, 1);
    }

    /** A finger's tap on the first seek bar shown in the window, at the given percent of its track. */
    private static boolean seek(View view, int percent) {
        if (view instanceof android.widget.SeekBar && view.isShown()) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            float x = at[0] + view.getPaddingLeft() + (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) * percent / 100f;
            float y = at[1] + view.getHeight() / 2f;
            long down = android.os.SystemClock.uptimeMillis();
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (seek(((ViewGroup) view).getChildAt(i), percent)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final java.util.Map<String, TileService> tiles = new java.util.LinkedHashMap<>();
    private static final java.util.Map<Class<?>, Integer> widgets = new java.util.LinkedHashMap<>();

    /** The app's service (or receiver) whose filter takes the action and whose label is the given one, as the system lists them. */
    private static Class<?> named(String label, String action, boolean receiver) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : receiver ? pm.queryBroadcastReceivers(intent, 0) : pm.queryIntentServices(intent, 0)) {
            android.content.pm.ComponentInfo component = receiver ? info.activityInfo : info.serviceInfo;
            if (label.equals(String.valueOf(component.loadLabel(pm)))) {
                return Class.forName(component.name);
            }
        }
        throw new IllegalArgumentException("no " + action + " reads " + label);
    }

    /** Places the provider's widget as a launcher does: its initial layout, its update, then the intent of its configure screen (or null). */
    @SuppressWarnings("unchecked")
    private static Intent placeWidget(Class<?> provider) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo receiver = pm.getReceiverInfo(new ComponentName(RuntimeEnvironment.getApplication(), provider), PackageManager.GET_META_DATA);
        android.content.res.XmlResourceParser xml = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
        }
        String ns = "http://schemas.android.com/apk/res/android";
        int id = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .createWidget((Class<? extends android.appwidget.AppWidgetProvider>) provider, xml.getAttributeResourceValue(ns, "initialLayout", 0));
        widgets.put(provider, id);
        String configure = xml.getAttributeValue(ns, "configure");
        return configure == null ? null : new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(RuntimeEnvironment.getApplication(), configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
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
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true); // in front, as on a device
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
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES); // dates and permissions too
                }
            }
        }
    }

    /** Lets the main looper and the program's worker threads run until nothing is left to do. */
    private static void settle() throws Exception {
        for (int i = 0; i < Integer.getInteger("settle", 30); i++) { // -Dsettle=ROUNDS of 100 ms
            FreshProcess.settle(1);
            Services.run();
        }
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
        int at = text.indexOf('>');
        if (at > 0) {
            for (View row = find(text.substring(0, at)); row.getParent() instanceof View; row = (View) row.getParent()) {
                View found = find(row, text.substring(at + 1), new java.util.ArrayList<>());
                if (found != null) {
                    return found;
                }
            }
        }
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

    /** "broadcast:ACTION,key=value,...": what an automation app sends; the app's SyncService that it starts then runs. */
    private static void broadcast(String spec) {
        String[] args = spec.split(",");
        Intent sent = new Intent(args[0]);
        for (int k = 1; k < args.length; k++) {
            // a value "~/PATH" names PATH under the storage root
            sent.putExtra(args[k].split("=", 2)[0], args[k].split("=", 2)[1].replaceFirst("^~", Environment.getExternalStorageDirectory().getPath()));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(sent);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("SERVICE " + service.getComponent().getClassName() + " " + service.getExtras());
            if (com.fenbemex.services.SyncService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(com.fenbemex.services.SyncService.class, service).create().startCommand(0, 1);
            }
        }
    }

    /** A tap on the link (a clickable span) of that text inside a shown text, topmost window first; false if none. */
    private static boolean tapLink(String text) throws Exception {
        java.util.List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            java.util.List<View> all = new java.util.ArrayList<>();
            find(roots.get(i), "*", all); // every shown view
            for (View view : all) {
                CharSequence chars = view instanceof TextView ? ((TextView) view).getText() : null;
                if (!(chars instanceof android.text.Spanned) || ((TextView) view).getLayout() == null) {
                    continue;
                }
                android.text.Spanned spanned = (android.text.Spanned) chars;
                for (android.text.style.ClickableSpan span : spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)) {
                    int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
                    if (text.contentEquals(spanned.subSequence(start, end))) {
                        android.text.Layout layout = ((TextView) view).getLayout();
                        int line = layout.getLineForOffset(start), at[] = new int[2];
                        view.getLocationInWindow(at);
                        float x = at[0] + ((TextView) view).getTotalPaddingLeft() - view.getScrollX() + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(end - 1)) / 2;
                        float y = at[1] + ((TextView) view).getTotalPaddingTop() - view.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
                        long down = android.os.SystemClock.uptimeMillis();
                        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static View find(View view, String text, java.util.List<View> all) {
        View found = null;
        if (view.isShown() && ((text.endsWith("*") && textOf(view) != null ? textOf(view).startsWith(text.substring(0, text.length() - 1)) : text.equals(textOf(view))) || text.startsWith("#") && view.getId() > 0
                && (view.getId() == view.getResources().getIdentifier(text.substring(1), "id", view.getContext().getPackageName())
                || view.getId() == view.getResources().getIdentifier(text.substring(1), "string", view.getContext().getPackageName())))) { // dialogs' fields take their label's id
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
        try { // a view that draws its own text (the code editor) and hands it out
            Object text = view.getClass().getMethod("getText").invoke(view);
            if (text instanceof CharSequence) {
                return text.toString();
            }
        } catch (ReflectiveOperationException ignored) {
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
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.append("notification: ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).append(" | ")
                    .append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            android.widget.RemoteViews views = n.bigContentView != null ? n.bigContentView : n.contentView;
            if (views != null) { // its own views, as the shade shows them
                View root = views.apply(activity, null);
                for (java.util.ArrayDeque<View> open = new java.util.ArrayDeque<>(java.util.List.of(root)); !open.isEmpty();) {
                    View v = open.pop();
                    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                        texts.append(" | ").append(((TextView) v).getText());
                    }
                    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                        open.add(((ViewGroup) v).getChildAt(i));
                    }
                }
            }
            texts.append('\n');
        }
        for (java.util.Map.Entry<String, TileService> tile : tiles.entrySet()) {
            texts.append("tile ").append(tile.getKey()).append(": ").append(tile.getValue().getQsTile().getState() == Tile.STATE_ACTIVE ? "active" : "inactive").append('\n');
        }
        android.content.pm.ShortcutManager launcher = activity.getSystemService(android.content.pm.ShortcutManager.class);
        for (android.content.pm.ShortcutInfo shortcut : launcher.getPinnedShortcuts()) { // on the home screen
            texts.append("shortcut: ").append(shortcut.getShortLabel()).append(" | ").append(shortcut.getIntent().getDataString()).append('\n');
        }
        for (java.util.Map.Entry<Class<?>, Integer> widget : widgets.entrySet()) {
            View view = shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(widget.getValue());
            view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            Bitmap drawn = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(drawn));
            File file = new File(System.getProperty("user.dir"), "target/widget-" + widget.getKey().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                drawn.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            texts.append("widget: ").append(file).append('\n');
        }
        System.out.println("== " + step + " (" + activity.getClass().getSimpleName() + (activity.isFinishing() ? ", finishing" : "") + ", " + png + ")\n" + texts
                + "toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
