package com.fenbemex.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.fenbemex.activities.BluetoothActivity;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.ObexDevice;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bluetooth OBEX against a bonded device whose link an OBEX responder answers from a folder. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothStorageTest {

	private static final String ROOT = "btgoep://001122334455";

	@Test
	public void browseJobs() throws Exception {
		File folder = RemoteShare.fill(Files.createTempDirectory("device").toFile());
		ObexDevice.pair(folder);
		CloudService fs = RemoteShare.add(ROOT, "", "", "");
		assertTrue(fs instanceof BluetoothFileSystem);
		// OBEX has no rename
		RemoteShare.runJobs(fs, ROOT, folder, false);
	}

	@Test
	public void absentDeviceListsNothing() throws Exception {
		ObexDevice.pair(null);
		RemoteShare.wrongPassword(RemoteShare.add(ROOT, "", "", ""), ROOT);
	}

	@Test
	public void sendToBondedDevice() throws Exception {
		FreshProcess.start();
		File folder = Files.createTempDirectory("device").toFile();
		ObexDevice.pair(folder);
		File file = new File(Environment.getExternalStorageDirectory(), "a.txt");
		Files.write(file.toPath(), RemoteShare.A);
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		BluetoothActivity activity = Robolectric.buildActivity(BluetoothActivity.class, send).setup().get();
		FreshProcess.settle(10);
		ListView list = activity.findViewById(com.fenbemex.test.R.id.list);
		assertTrue(list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		FreshProcess.settle(20);
		assertArrayEquals(RemoteShare.A, Files.readAllBytes(new File(folder, "a.txt").toPath()));
	}
}
