package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.widgets.PageGridView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** An add-on package (.mia) in storage: a tap copies it into the add-ons folder, and the add-on then loads. */
@RunWith(RobolectricTestRunner.class)
public class AddonFileTest {

	@Test
	public void aTapOnTheAddonPackageInstallsIt() throws Exception {
		FreshProcess.start();
		File dir = Files.createTempDirectory("addon").toFile();
		Files.write(new File(dir, "AndroidManifest.xml").toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"com.fenbemex.addon.archive\" android:versionCode=\"1712300\" android:versionName=\"1\"><application /></manifest>").getBytes());
		File mia = new File(Storages.getExternalStoragePath(), "archive-addon.mia");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml",
				"-I", "/usr/share/android-framework-res/framework-res.apk", "-F", mia.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		AddonRegistry.archiveAddon.loaded = null;
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);

		PageGridView grid = activity.getActiveGrid();
		GridBase adapter = grid.getIAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getName().equals("archive-addon.mia")) {
				FreshProcess.tap(grid.getChildAt(i), false);
			}
		}
		FreshProcess.settleUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		File installed = AddonRegistry.getAddonFile("com.fenbemex.addon.archive");
		try {
			assertEquals(mia.length(), installed.length());
			assertTrue(AddonRegistry.archiveAddon.refresh(null));
		} finally {
			// The add-ons folder is named once per process: the next tests start without the add-on.
			installed.delete();
			AddonRegistry.archiveAddon.loaded = null;
		}
	}
}
