package com.fenbemex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.fenbemex.AppImpl;
import com.fenbemex.test.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which file system serves a path: local files, archives, content URIs and unknown schemes. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveResolverTest {

	@Test
	public void pathsResolveToTheirFileSystems() throws Exception {
		// the app starts once per test run: storages follow this test's external storage
		AppImpl.storages.refresh();
		File dir = new File(Environment.getExternalStorageDirectory(), "resolver");
		assertTrue(dir.mkdirs());
		File zip = new File(dir, "a.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("inner/b.txt"));
			out.write("text".getBytes("UTF-8"));
			out.closeEntry();
		}
		File zipFolder = new File(dir, "folder.zip");
		assertTrue(zipFolder.mkdir());

		// plain local paths, also as file URIs, and folders that only look like archives
		assertSame(ArchiveResolver.localFs, ArchiveResolver.resolve(dir.getPath(), true));
		assertSame(ArchiveResolver.localFs, ArchiveResolver.resolve("file://" + dir.getPath(), true));
		assertSame(ArchiveResolver.localFs, ArchiveResolver.resolve(zipFolder.getPath() + "/x.txt", true));
		assertFalse(ArchiveResolver.isArchive(zipFolder.getPath() + "/x.txt"));

		// the archive file is a local file unless it is opened; paths inside it go to the archive
		assertSame(ArchiveResolver.localFs, ArchiveResolver.resolveNoCreate(zip.getPath()));
		CloudService archive = ArchiveResolver.resolve(zip.getPath(), true);
		assertTrue(archive instanceof ArchiveFileSystem);
		assertEquals(zip.getPath(), archive.getRootPath());
		String inner = zip.getPath() + "/inner/b.txt";
		assertSame(archive, ArchiveResolver.resolveNoCreate(inner));
		assertEquals(zip.getPath(), ArchiveResolver.getArchiveType(inner));
		assertTrue(ArchiveResolver.isArchive(inner));
		assertFalse(ArchiveResolver.isArchive(zip.getPath()));
		assertEquals(4, archive.getItemMetadata(inner).extraSize);

		// a file registered as an archive opens as one whatever its name
		File noExt = new File(dir, "data");
		Files.copy(zip.toPath(), noExt.toPath());
		ArchiveResolver.archiveTypes.put(noExt.getPath(), null);
		assertTrue(ArchiveResolver.resolve(noExt.getPath() + "/inner/b.txt", false) instanceof ArchiveFileSystem);

		// dropping the cache opens the archive anew
		ArchiveResolver.removeCache(inner);
		assertNull(ArchiveResolver.lookup(zip.getPath()));

		// content URIs and schemes without a file system
		assertTrue(ArchiveResolver.resolve("content://media/external/file/1", true) instanceof ContentUriFileSystem);
		assertTrue(ArchiveResolver.resolve("nosuch://host/a", true) instanceof NullFileSystem);
		assertTrue(ArchiveResolver.isTrash("/sdcard/.recycle/a.txt"));

		// search modes travel in URIs as indexes and come back as modes
		assertEquals(R.string.regex, ArchiveResolver.toSearchMode(ArchiveResolver.modeToIndex(R.string.regex)));
		assertEquals(R.string.contains, ArchiveResolver.toSearchMode(99));
	}
}
