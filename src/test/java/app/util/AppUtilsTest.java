package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

	@Test
	public void tempFilesOutliveStartupOnlyWhileYoung() throws Exception {
		File temp = new File(AppUtils.getTempPath());
		long old = System.currentTimeMillis() - AppUtils.TEMP_MAX_AGE - 60000;
		File stale = new File(temp, "stale.txt");
		File staleDir = new File(temp, "olddir");
		File fresh = new File(temp, "shared.csv");
		assertTrue(stale.createNewFile() && new File(staleDir, "sub").mkdirs() && fresh.createNewFile());
		assertTrue(stale.setLastModified(old) && staleDir.setLastModified(old));

		AppUtils.clearTempFiles(false);
		assertFalse(stale.exists());
		assertFalse(staleDir.exists());
		assertTrue(fresh.exists());

		AppUtils.clearTempFiles(true);
		assertFalse(fresh.exists());
		assertTrue(temp.isDirectory());
	}

	@Test
	public void pathsJoinSplitAndSanitize() {
		assertEquals("/a/b", AppUtils.joinPath("/a/", "/b"));
		assertEquals("/f", AppUtils.joinPath("", "f"));
		assertEquals("/", AppUtils.getParentPath("/a"));
		assertEquals("/a", AppUtils.getParentPath("/a/b/"));
		assertEquals("", AppUtils.getParentPath("name"));
		assertEquals("ftp://host", AppUtils.getParentPath("ftp://host/dir"));
		assertEquals("ftp://host", AppUtils.getParentPath("ftp://host"));
		assertEquals(Arrays.asList("hash", "/storage/a:b"), AppUtils.splitString("hash:/storage/a:b", ':', 0, 2));
		assertEquals(Arrays.asList("sub", "file"), AppUtils.splitString("dir/sub/file", '/', 4, 2));
		assertEquals("folder.9", AppUtils.stripExtension("folder.9.png"));
		assertEquals(".nomedia", AppUtils.stripExtension(".nomedia"));
		assertEquals("smb://h/share/12_30", AppUtils.buildSafePath("smb://h/share/12:30"));
	}
}
