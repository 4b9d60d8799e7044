package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fenbemex.resources.Storages;
import com.fenbemex.services.HTTPServerService;
import com.fenbemex.services.SyncService;
import com.fenbemex.test.DeviceWifi;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What an automation app sends: the com.fenbemex.ACTION_* broadcasts reach the exported receiver
 * through its manifest filter, which hands them to SyncService and so to TaskerActions.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomationActionsTest {
	private Application app;
	private File root;

	@Before
	public void start() throws Exception {
		FreshProcess.start();
		AppImpl.storages.refresh();
		app = RuntimeEnvironment.getApplication();
		root = new File(Storages.getExternalStoragePath());
		new File(root, "in").mkdirs();
		new File(root, "out").mkdirs();
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			Files.write(new File(root, "in/" + name).toPath(), name.getBytes(StandardCharsets.UTF_8));
		}
		// The browse screen is open, as when the user switched to the automation app.
		Robolectric.buildActivity(com.fenbemex.activities.BrowseActivity.class).setup();
		FreshProcess.settle(15);
	}

	/** Broadcasts the action as another app does, then runs the service the receiver started. */
	private void send(Intent intent) throws Exception {
		app.sendBroadcast(intent);
		FreshProcess.settle(2);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(SyncService.class, started).create().startCommand(0, 1);
	}

	private void waitFor(File file, boolean exists) throws Exception {
		for (int i = 0; i < 100 && file.exists() != exists; i++) {
			FreshProcess.settle(1);
		}
		assertEquals(file.getPath(), exists, file.exists());
	}

	@Test
	public void copyTaskExecAndServerActionsDoTheirWork() throws Exception {
		send(new Intent("com.fenbemex.ACTION_COPY").putExtra("src", root + "/in/a.txt").putExtra("dst", root + "/out"));
		waitFor(new File(root, "out/a.txt"), true);
		assertEquals("a.txt", new String(Files.readAllBytes(new File(root, "out/a.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(root, "in/a.txt").exists());

		ArrayList<String> list = new ArrayList<>(List.of(root + "/in/b.txt", root + "/in/c.txt"));
		send(new Intent("com.fenbemex.ACTION_TASK").putExtra("task", "MOVE").putStringArrayListExtra("src", list)
				.putExtra("dst", root + "/out").putExtra("mode", "OVERWRITE"));
		waitFor(new File(root, "out/c.txt"), true);
		waitFor(new File(root, "in/b.txt"), false);
		assertTrue(new File(root, "out/b.txt").exists());

		send(new Intent("com.fenbemex.ACTION_TASK").putExtra("task", "DELETE").putExtra("src", root + "/out/b.txt"));
		waitFor(new File(root, "out/b.txt"), false);

		File script = new File(root, "in/touch.sh");
		Files.write(script.toPath(), ("echo ran > '" + root + "/out/ran.txt'\n").getBytes(StandardCharsets.UTF_8));
		send(new Intent("com.fenbemex.ACTION_EXEC").putExtra("src", script.getPath()));
		waitFor(new File(root, "out/ran.txt"), true);

		DeviceWifi.connect();
		send(new Intent("com.fenbemex.ACTION_SERVER").putExtra("type", "http").putExtra("on", "true").putExtra("path", root + "/out"));
		Intent server = null;
		for (int i = 0; i < 50 && server == null; i++) {
			FreshProcess.settle(1);
			server = shadowOf(app).getNextStartedService();
		}
		assertEquals(HTTPServerService.class.getName(), server.getComponent().getClassName());
		assertEquals(root + "/out", server.getStringExtra("root"));
	}

	@Test
	public void execShowsAnOutputLongerThanThePipeHolds() throws Exception {
		File script = new File(root, "in/count.sh");
		Files.write(script.toPath(), "seq 30000\n".getBytes(StandardCharsets.UTF_8));
		send(new Intent("com.fenbemex.ACTION_EXEC").putExtra("src", script.getPath()));
		FreshProcess.settleUntil(() -> ShadowDialog.getLatestDialog() != null);
		// The output dialog shows all of it, to its last line.
		assertTrue(ShadowDialog.getLatestDialog() != null
				&& Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("\n29999\n30000\n"));
	}

	@Test
	public void anUnknownActionAndAnEmptySourceAreRefused() throws Exception {
		// Only the four actions pass the receiver's filter.
		app.sendBroadcast(new Intent("com.fenbemex.ACTION_FORMAT").putExtra("src", root + "/in/a.txt"));
		FreshProcess.settle(2);
		assertNull(shadowOf(app).getNextStartedService());

		// Sent to the receiver by name, it reaches TaskerActions, which refuses it.
		send(new Intent("com.fenbemex.ACTION_FORMAT").setClass(app, BroadcastReceiver.class).putExtra("src", root + "/in/a.txt")
				.putExtra("dst", root + "/out"));
		send(new Intent("com.fenbemex.ACTION_COPY").putExtra("src", "").putExtra("dst", root + "/out"));
		send(new Intent("com.fenbemex.ACTION_TASK").putExtra("task", "DELETE"));
		FreshProcess.settle(20);
		assertEquals(0, new File(root, "out").list().length);
		assertEquals(3, new File(root, "in").list().length);
	}
}
