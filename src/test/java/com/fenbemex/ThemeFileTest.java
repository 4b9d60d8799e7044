package com.fenbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.fenbemex.test.Screen;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A theme file (.mit) in storage: a tap installs it into the theme folder, and the app takes its colours on. */
@RunWith(RobolectricTestRunner.class)
public class ThemeFileTest {

	@Test
	public void aTapOnTheThemeFileInstallsIt() throws Exception {
		FreshProcess.start();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Storages.getExternalStoragePath(), "pink.mit")))) {
			zip.putNextEntry(new ZipEntry("properties.xml"));
			zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">"
					+ "<properties><entry key=\"bg_page\">#ffcdd2</entry><entry key=\"bg_bar_main\">#4caf50</entry></properties>").getBytes(StandardCharsets.UTF_8));
		}
		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(15);
		try {
			Screen.tap(activity.getActiveGrid().getChildAt(Screen.names(activity).indexOf("pink.mit")), false);
			int pink = Color.parseColor("#ffcdd2");
			FreshProcess.settleUntil(() -> Theme.parseColor("BG_PAGE", null) == pink);
			assertTrue(new File(Theme.themeDir, "properties.xml").isFile());
			assertEquals(pink, Theme.parseColor("BG_PAGE", null));
			// The browse screen, made anew, has the theme's main bar colour on its top bar.
			FreshProcess.settleUntil(() -> AppImpl.getBrowseActivity() != activity);
			android.graphics.drawable.Drawable bar = AppImpl.getBrowseActivity().findViewById(R.id.top_bar).getBackground();
			assertEquals(Color.parseColor("#4caf50"), ((android.graphics.drawable.ColorDrawable) bar).getColor());
		} finally {
			// The theme folder is named once per process: the next tests start with the built-in theme.
			Theme.deleteThemeDir();
			Theme.reload();
		}
	}
}
