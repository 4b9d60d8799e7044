package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;

import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The hex viewer: rows of offset, bytes and text, the details of the file, the row limit and a read error.
 */
@RunWith(RobolectricTestRunner.class)
public class HexViewerTest {

	@Before
	public void newProcess() {
		FreshProcess.start();
	}

	@Test
	public void rowsOfAKnownFileAndItsDetails() throws Exception {
		byte[] data = "Hello, hex!\n\u0000\u0001ABCDEF".getBytes("ISO-8859-1");
		assertEquals(20, data.length);
		File file = write("small.bin", data);
		HexViewerActivity viewer = open(file);
		ListAdapter rows = viewer.listView.getAdapter();
		assertEquals(2, rows.getCount());
		assertEquals("00000000  48 65 6c 6c 6f 2c 20 68 65 78 21 0a 00 01 41 42  |Hello, hex!...AB|", rows.getItem(0));
		assertEquals("00000010  43 44 45 46                                      |CDEF|", rows.getItem(1));

		Screen.tap("Menu");
		Screen.tap("Details\u2026");
		Screen.find("Path: " + file.getPath());
		Screen.find("Size: 20");
	}

	@Test
	public void showsTheFirst1001RowsOfALargeFile() throws Exception {
		HexViewerActivity viewer = open(write("large.bin", new byte[20000]));
		assertEquals(1001, viewer.listView.getAdapter().getCount());
		assertEquals("00003e80 ", ((String) viewer.listView.getAdapter().getItem(1000)).substring(0, 9));
	}

	@Test
	public void readErrorIsToasted() throws Exception {
		// A folder where the file was: opening it for reading fails.
		File gone = new File(Environment.getExternalStorageDirectory(), "gone.bin");
		gone.mkdirs();
		HexViewerActivity viewer = open(gone);
		assertNull(viewer.listView.getAdapter());
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	private static File write(String name, byte[] data) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	private static HexViewerActivity open(File file) throws Exception {
		HexViewerActivity viewer = Robolectric.buildActivity(HexViewerActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream")).setup().get();
		FreshProcess.settle(10);
		return viewer;
	}
}
