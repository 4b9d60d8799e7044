package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import app.util.SettingKeys;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The font viewer on a folder of fonts: two of Debian's fonts-dejavu-core and one without a name
 * table.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h760dp")
public class FontViewerTest {

	@Test
	public void namesOfTheFontsAndAFontWithoutNames() throws Exception {
		FreshProcess.start();
		AppImpl.init();
		File dir = new File(Storages.getExternalStoragePath(), "Fonts");
		dir.mkdirs();
		File dejavu = new File("/usr/share/fonts/truetype/dejavu");
		Files.copy(new File(dejavu, "DejaVuSans.ttf").toPath(), new File(dir, "DejaVuSans.ttf").toPath());
		Files.copy(new File(dejavu, "DejaVuSerif-Bold.ttf").toPath(), new File(dir, "DejaVuSerif-Bold.ttf").toPath());
		// The same font with its "name" table entry renamed, so no names can be read.
		byte[] font = Files.readAllBytes(new File(dejavu, "DejaVuSansMono.ttf").toPath());
		for (int table = 0; table < ((font[4] & 0xff) << 8 | font[5] & 0xff); table++) {
			if (new String(font, 12 + table * 16, 4, "ISO-8859-1").equals("name")) {
				font[12 + table * 16 + 3] = 'f';
			}
		}
		Files.write(new File(dir, "Plain.ttf").toPath(), font);

		List<FileInfo> folder = new ArrayList<>();
		for (String name : new String[] { "DejaVuSans.ttf", "DejaVuSerif-Bold.ttf", "Plain.ttf" }) {
			folder.add(FileOperations.findInfo(new File(dir, name).getPath()));
		}
		SettingKeys.selectedItems = folder;
		FontViewerActivity activity = Robolectric.buildActivity(FontViewerActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, "DejaVuSerif-Bold.ttf")), "font/ttf")
						.putExtra("current_folder", folder.size())).setup().get();
		FreshProcess.settle(20);

		assertEquals(3, activity.items.size());
		assertEquals(1, activity.currentPosition);
		FontViewerActivity.FontEntry serif = activity.items.get(1);
		assertEquals("DejaVu Serif", serif.familyName);
		assertEquals("DEJAVU SERIF BOLD", serif.fullName);
		assertEquals("(Bold)", serif.weightLabel);
		assertEquals("DejaVu Sans", activity.items.get(0).familyName);
		FontViewerActivity.FontEntry plain = activity.items.get(2);
		assertEquals("Plain", plain.familyName);
		assertTrue(plain.typeface != null);

		// The row without names draws too.
		activity.listView.setSelection(2);
		FreshProcess.settle(2);
		View window = activity.getWindow().getDecorView();
		window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
		assertEquals(2, activity.listView.getLastVisiblePosition());

		// A pinch grows the samples up to 120 px, and opens no row's menu.
		int size = activity.fontSize;
		FreshProcess.drag(activity.listView, 0, 300);
		FreshProcess.settle(2);
		assertTrue(activity.fontSize + " from " + size, activity.fontSize > size * 3 && activity.fontSize <= 120);
		assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());

		// A tap on a row opens its menu, whose Share hands the font's file on.
		activity.listView.performItemClick(activity.listView.getChildAt(0), 0, 0);
		FreshProcess.settle(2);
		Screen.tap("Share");
		Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " application/octet-stream", send.getAction() + " " + send.getType());
	}
}
