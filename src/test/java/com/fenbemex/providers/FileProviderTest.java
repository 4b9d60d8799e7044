package com.fenbemex.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.fenbemex.AppImpl;
import com.fenbemex.provider.FileOperations;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What another app gets for a content uri of FileProvider: name, size and path, type, content, delete. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

	private static String read(ContentResolver resolver, Uri uri) throws Exception {
		try (java.io.InputStream in = resolver.openInputStream(uri)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void fileAndZipEntryAreQueriedTypedOpenedAndDeleted() throws Exception {
		AppImpl.storages.refresh();
		File dir = new File(Environment.getExternalStorageDirectory(), "shared");
		assertTrue(dir.mkdirs());
		File text = new File(dir, "note.txt");
		Files.write(text.toPath(), "hello there".getBytes(StandardCharsets.UTF_8));
		File zip = new File(dir, "pack.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("docs/page.html"));
			out.write("<p>inside</p>".getBytes(StandardCharsets.UTF_8));
		}
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

		Uri uri = FileProvider.buildUri(FileOperations.findInfo(text.getPath()));
		assertEquals("content", uri.getScheme());
		assertEquals("com.fenbemex.test.fileProvider", uri.getAuthority());
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("note.txt", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(11, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
			assertEquals(text.getPath(), c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
		}
		assertEquals("text/plain", resolver.getType(uri));
		assertEquals("hello there", read(resolver, uri));

		Uri entry = FileProvider.buildUri(FileOperations.findInfo(zip.getPath() + "/docs/page.html"));
		try (Cursor c = resolver.query(entry, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("page.html", c.getString(0));
			assertEquals(13, c.getLong(1));
		}
		assertEquals("text/html", resolver.getType(entry));
		// an entry comes through a pipe, which Robolectric makes of a temp file: read it once the pump is done
		try (ParcelFileDescriptor pipe = resolver.openFileDescriptor(entry, "r")) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if ("StreamPump".equals(t.getName())) {
					t.join(10000);
				}
			}
			assertEquals("<p>inside</p>", new String(new FileInputStream(pipe.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8));
		}

		assertEquals(1, resolver.delete(uri, null, null));
		assertFalse(text.exists());
	}

	@Test
	public void aUriWhoseFileIsGoneAnswersNothing() throws Exception {
		AppImpl.storages.refresh();
		File text = new File(Environment.getExternalStorageDirectory(), "gone.txt");
		Files.write(text.toPath(), "soon gone".getBytes(StandardCharsets.UTF_8));
		Uri uri = FileProvider.buildUri(FileOperations.findInfo(text.getPath()));
		assertTrue(text.delete());
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		assertNull(resolver.query(uri, null, null, null, null));
		assertEquals("application/octet-stream", resolver.getType(uri));
		try {
			resolver.openFileDescriptor(uri, "r");
			fail();
		} catch (java.io.FileNotFoundException expected) {
		}
	}
}
