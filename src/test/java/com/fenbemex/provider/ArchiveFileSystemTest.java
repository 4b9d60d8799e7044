package com.fenbemex.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.os.Environment;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.dialog.ArchiveDialog;
import com.fenbemex.fileinfo.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing into a zip, reading its files, writing an encrypted one and deleting entries. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveFileSystemTest {

    private static byte[] read(InputStream in) throws Exception {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static List<String> list(CloudService fs, String path) {
        final List<String> names = new ArrayList<>();
        fs.findItem(path, new CloudService.ItemFilter() {
            @Override
            public boolean acceptItem(FileInfo item) {
                names.add(item.getName() + (item.remote ? "/" : ""));
                return false;
            }
        });
        Collections.sort(names);
        return names;
    }

    @Test
    public void listsReadsWritesAndDeletesZipEntries() throws Exception {
        // the app starts once per test run: storages follow this test's external storage
        AppImpl.storages.refresh();
        final File dir = new File(Environment.getExternalStorageDirectory(), "zips");
        assertTrue(dir.mkdirs());
        final byte[] big = new byte[200_000];
        new java.util.Random(7).nextBytes(big);
        final File zip = new File(dir, "in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write("alpha".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("docs/deep/b.bin"));
            out.write(big);
            out.putNextEntry(new ZipEntry("c.txt"));
            out.write("gamma".getBytes(StandardCharsets.UTF_8));
        }

        // listing: folders that only show up in deeper entries are listed too
        final CloudService fs = ArchiveResolver.resolve(zip.getPath(), true);
        assertTrue(fs instanceof ArchiveFileSystem);
        assertEquals(List.of("c.txt", "docs/"), list(fs, zip.getPath()));
        assertEquals(List.of("a.txt", "deep/"), list(fs, zip.getPath() + "/docs"));

        // reading, from the start and from an offset
        final FileInfo b = fs.getFileInfo(zip.getPath() + "/docs/deep/b.bin");
        assertEquals(big.length, b.extraSize);
        assertArrayEquals(big, read(fs.openStream(b, 0)));
        assertEquals(big[1000], read(fs.openStream(b, 1000))[0]);
        assertNull(fs.getFileInfo(zip.getPath() + "/nothing.txt"));

        // deleting an entry keeps the others readable, the last one included
        fs.deleteItems(List.of(fs.getFileInfo(zip.getPath() + "/docs/a.txt")), new ProgressListener());
        try (ZipFile check = new ZipFile(zip)) {
            assertNull(check.getEntry("docs/a.txt"));
            assertEquals("gamma", new String(read(check.getInputStream(check.getEntry("c.txt"))), StandardCharsets.UTF_8));
            assertArrayEquals(big, read(check.getInputStream(check.getEntry("docs/deep/b.bin"))));
        }

        // compressing with a password (AES) gives an archive that needs it
        final File plain = new File(dir, "p.txt");
        Files.write(plain.toPath(), "secret text".getBytes(StandardCharsets.UTF_8));
        final File enc = new File(dir, "enc.zip");
        final ArchiveDialog.ArchiveSettings settings = new ArchiveDialog.ArchiveSettings();
        settings.password = "pw";
        settings.encryption = 1;
        fs.syncFolder(enc.getPath(), List.of(FileSystemProvider.toFileInfo(plain)), settings, new ProgressListener());
        final CloudService encFs = ArchiveResolver.resolve(enc.getPath(), true);
        assertTrue(encFs.exists(enc.getPath()));
        final FileInfo p = encFs.getFileInfo(enc.getPath() + "/p.txt");
        assertNotNull(p);
        assertNull(encFs.openStream(p, 0)); // no password yet
        encFs.removeItem("wrong");
        assertNull(encFs.openStream(p, 0));
        encFs.removeItem("pw");
        assertEquals("secret text", new String(read(encFs.openStream(p, 0)), StandardCharsets.UTF_8));
    }
}
