package com.fenbemex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.tasks.TcpSender;
import app.util.HashUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.activities.ConfigFtpWidget;
import com.fenbemex.activities.ConfigServerWidget;
import com.fenbemex.activities.ConfigHttpWidget;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.providers.WidgetHTTPProvider;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.DeviceWifi;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.fenbemex.test.Services;
import com.fenbemex.widgets.MiButton;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The built-in FTP, HTTP and TCP servers, started as users start them (settings screen, servers
 * menu, quick-settings tile, home-screen widget) with Android's part done by Services, reached by
 * real clients on 127.0.0.1 and stopped again. Ports are free ones: other programs here use the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private File root;
	private int port;

	@Before
	public void setUp() throws Exception {
		FreshProcess.start();
		AppImpl.init();
		DeviceWifi.connect();
		root = new File(Environment.getExternalStorageDirectory(), "share");
		root.mkdirs();
		Files.write(new File(root, "a.txt").toPath(), "hello servers".getBytes(StandardCharsets.UTF_8));
		new File(root, "sub").mkdir();
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
	}

	/** The media scanner's thread ends (and disconnects) in this test, not while the next one runs. */
	@After
	public void tearDown() throws InterruptedException {
		if (AppImpl.mediaScanner != null) {
			AppImpl.mediaScanner.interrupt();
			AppImpl.mediaScanner.join(20000);
		}
	}

	@Test
	public void ftpServerFromItsSettingsScreen() throws Exception {
		ConfigFtpWidget screen = Robolectric.buildActivity(ConfigFtpWidget.class, FTPServerService.getConfigIntent(app)).setup().get();
		((EditText) screen.findViewById(R.id.home)).setText(root.getPath());
		((EditText) screen.findViewById(R.id.username)).setText("u");
		((EditText) screen.findViewById(R.id.password)).setText("p");
		((EditText) screen.findViewById(R.id.port)).setText(String.valueOf(port));
		MiButton button = screen.findViewById(R.id.stop_button);
		assertEquals("Start FTP server", button.getText().toString());
		button.performClick();
		settleUntil(() -> listening());
		assertEquals("Stop FTP server", button.getText().toString());
		assertTrue(notified("ftp://127.0.0.1:" + port));

		FTPClient ftp = new FTPClient();
		ftp.setDefaultTimeout(10000);
		ftp.connect("127.0.0.1", port);
		assertFalse(ftp.login("u", "x"));
		assertEquals(530, ftp.getReplyCode());
		assertTrue(ftp.login("u", "p"));
		ftp.enterLocalPassiveMode();
		java.util.List<String> names = new java.util.ArrayList<>(java.util.Arrays.asList(ftp.listNames()));
		Collections.sort(names);
		assertEquals(java.util.List.of("a.txt", "sub"), names);
		try (InputStream in = ftp.retrieveFileStream("a.txt")) {
			assertEquals("hello servers", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(ftp.completePendingCommand());
		assertTrue(ftp.storeFile("b.txt", new java.io.ByteArrayInputStream("uploaded".getBytes(StandardCharsets.UTF_8))));
		assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "b.txt").toPath()), StandardCharsets.UTF_8));
		// Nothing above the default path.
		assertFalse(ftp.changeWorkingDirectory(".."));
		assertEquals(550, ftp.getReplyCode());
		ftp.disconnect();

		button.performClick();
		settleUntil(() -> !listening());
		assertFalse(FTPServerService.isServerRunning());
	}

	@Test
	public void httpServerFromTheServersMenu() throws Exception {
		ConfigServerWidget.saveSetting("username", "u", 1);
		ConfigServerWidget.saveSetting("password", Base64.getEncoder().encodeToString("p".getBytes()), 1);
		ConfigServerWidget.saveSetting("port", String.valueOf(port), 1);
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		browse.navigation.load(browse.getActiveGrid(), root.getPath());
		FreshProcess.settle(10);
		browse.getWindow().getDecorView().findViewWithTag("Servers").performClick();
		FreshProcess.settle(5);
		ListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.list_alert);
		// The HTTP row's settings icon opens the server's settings, the row serves the shown folder.
		rows.getChildAt(1).findViewById(R.id.file_edit).performClick();
		assertEquals(ConfigHttpWidget.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		settleUntil(() -> listening());
		assertTrue(notified("http://127.0.0.1:" + port));

		String auth = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
		HttpURLConnection list = get("/", auth, null);
		assertEquals(200, list.getResponseCode());
		String page = new String(list.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("a.txt") && page.contains("(13 B)"));
		HttpURLConnection file = get("/a.txt", auth, null);
		assertEquals("hello servers", new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		HttpURLConnection part = get("/a.txt", auth, "bytes=2-5");
		assertEquals(206, part.getResponseCode());
		assertEquals("llo ", new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		assertEquals(401, get("/a.txt", null, null).getResponseCode());
		assertEquals(401, get("/a.txt", "Basic " + Base64.getEncoder().encodeToString("u:x".getBytes()), null).getResponseCode());

		rows.performItemClick(rows.getChildAt(1), 1, 1);
		settleUntil(() -> !listening());
		assertFalse(HTTPServerService.isRunning());
	}

	@Test
	public void tcpServerFromItsTile() throws Exception {
		ConfigServerWidget.saveSetting("home", root.getPath(), 4);
		ConfigServerWidget.saveSetting("username", "u", 4);
		ConfigServerWidget.saveSetting("password", HashUtils.md5("p".getBytes()), 4);
		ConfigServerWidget.saveSetting("port", String.valueOf(port), 4);
		TileService tile = (TileService) Services.get(TileServiceTCP.class);
		tile.onStartListening();
		assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
		tile.onClick();
		settleUntil(() -> listening());
		assertEquals(Tile.STATE_ACTIVE, tile.getQsTile().getState());

		// The server takes one client at a time and opens its port anew for the next.
		FreshProcess.settle(3);
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.getOutputStream().write("*model*".getBytes(StandardCharsets.UTF_8));
			assertEquals("u|Robolectric", new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		File sent = new File(Environment.getExternalStorageDirectory(), "b.txt");
		Files.write(sent.toPath(), "sent by tcp".getBytes(StandardCharsets.UTF_8));
		FreshProcess.settle(3);
		send(sent, HashUtils.md5("p".getBytes()));
		settleUntil(() -> new File(root, "b.txt").length() == 11);
		FreshProcess.settle(3);
		send(sent, HashUtils.md5("x".getBytes()));
		settleUntil(() -> "Wrong key".equals(ShadowToast.getTextOfLatestToast()));

		tile.onClick();
		settleUntil(() -> !TCPServerService.isRunning());
		assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
		// The server thread notices within its accept timeout (10 s) and frees the port.
		settleUntil(() -> !listening());
		FreshProcess.settle(2);
		assertFalse(listening());
	}

	@Test
	public void widgetTogglesTheServerAndItsIcon() throws Exception {
		ConfigServerWidget.saveSetting("home", root.getPath(), 1);
		ConfigServerWidget.saveSetting("port", String.valueOf(port), 1);
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetHTTPProvider.class, R.layout.widget_http);
		android.view.View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		assertTrue(shows(widget, R.drawable.icon_widget_server_off));
		widget.findViewById(R.id.widget_toggle).performClick();
		settleUntil(() -> listening());
		assertTrue(shows(widget, R.drawable.icon_widget_server_on));
		assertEquals(200, get("/a.txt", null, null).getResponseCode());
		widget.findViewById(R.id.widget_toggle).performClick();
		settleUntil(() -> !listening());
		assertTrue(shows(widget, R.drawable.icon_widget_server_off));
	}

	@Test
	public void tilePreferencesOpenTheServersSettings() {
		Intent preferences = new Intent(TileService.ACTION_QS_TILE_PREFERENCES).setPackage(app.getPackageName())
				.putExtra("android.service.quicksettings.extra.COMPONENT", new android.content.ComponentName(app, TileServiceTCP.class));
		assertEquals(ConfigServerWidget.class.getName(), app.getPackageManager().resolveActivity(preferences, 0).activityInfo.name);
		ConfigServerWidget screen = Robolectric.buildActivity(ConfigServerWidget.class, preferences).setup().get();
		assertEquals("Start TCP server", ((MiButton) screen.findViewById(R.id.stop_button)).getText().toString());
	}

	private void send(File file, String password) throws Exception {
		FileInfo info = FileOperations.findInfo(file.getPath());
		TcpSender.startTransfer(Collections.singleton(info), "127.0.0.2", null, port, false, password, false, null);
	}

	private boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private HttpURLConnection get(String path, String auth, String range) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setReadTimeout(10000);
		if (auth != null) {
			connection.setRequestProperty("Authorization", auth);
		}
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		return connection;
	}

	private boolean notified(String address) {
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (address.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
				return true;
			}
		}
		return false;
	}

	private static boolean shows(android.view.View widget, int icon) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.widget_http_switch)).getDrawable()).getBitmap();
		return shown.sameAs(Theme.loadBitmap(icon));
	}

	/** Lets the app, its services and its threads run until the condition holds (at most 20 s). */
	private static void settleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			FreshProcess.settle(1);
			Services.run();
		}
		assertTrue(condition.getAsBoolean());
	}
}
