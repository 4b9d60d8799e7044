package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.fenbemex.test.Screen;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shell without busybox or toybox: the dialog that offers them fetches the chosen one from the download server. */
@RunWith(RobolectricTestRunner.class)
public class ShellToolTest {

	@Test
	public void installFetchesToyboxAndMakesItTheShellsTool() throws Exception {
		FreshProcess.start();
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);
		// The download server's stand-in holds this machine's build, as RootHelper names it: a script answering as a toybox.
		File dir = Files.createTempDirectory("download").toFile();
		System.setProperty("download.server", "");
		File build = new File(dir, RootHelper.getDownloadUrl(1));
		build.getParentFile().mkdirs();
		Files.write(build.toPath(), "#!/bin/sh\necho toybox 0.8\n".getBytes());
		Process server = new ProcessBuilder("python3", "stubs/download-server/server.py", dir.getPath(), "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("download.server", url.substring(0, url.length() - 1));
		File installed = new File(RootHelper.getBinaryPath(1));
		try {
			activity.navigationHub.showShellToolDialog();
			FreshProcess.settle(5);
			Screen.tap("toybox");
			// The chosen binary's folder shows below the choices.
			Screen.find(installed.getParent());
			ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
			FreshProcess.settleUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("Done", ShadowToast.getTextOfLatestToast());
			assertEquals("#!/bin/sh\necho toybox 0.8\n", new String(Files.readAllBytes(installed.toPath())));
			assertTrue(installed.canExecute());
			assertEquals("CUSTOM_TOYBOX", RootHelper.getInstance().config.getName());
		} finally {
			server.destroy();
			System.clearProperty("download.server");
			installed.delete();
			RootHelper.reload();
		}
	}
}
