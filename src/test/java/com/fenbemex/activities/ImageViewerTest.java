package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import app.util.SettingKeys;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image viewer as the browse screen opens it (the folder's pictures handed on), its menu, and
 * the pictures' thumbnails in the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h760dp")
public class ImageViewerTest {
	private File dir;
	private ImageViewerActivity activity;

	@Before
	public void pictures() throws Exception {
		FreshProcess.start();
		// The app's process starts (its storages are this test's) before the viewer is opened.
		com.fenbemex.AppImpl.init();
		dir = new File(Storages.getExternalStoragePath(), "Pictures");
		dir.mkdirs();
		png("a.png", Color.RED);
		png("b.png", Color.GREEN);
		png("c.png", Color.BLUE);
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.YELLOW);
		try (FileOutputStream out = new FileOutputStream(new File(dir, "d.jpg"))) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(new File(dir, "d.jpg").getPath());
		exif.setAttribute(ExifInterface.TAG_MODEL, "Model X100");
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		new FileOutputStream(new File(dir, "notes.txt")).close();
	}

	@Test
	public void counterAndNextPreviousThroughTheFolder() throws Exception {
		open("b.png", "a.png", "b.png", "notes.txt", "c.png");
		assertEquals("b.png", activity.titleView.getText().toString());
		assertEquals("2/3", activity.detailsView.getText().toString());
		swipe(-300);
		assertEquals("c.png", activity.titleView.getText().toString());
		assertEquals("3/3", activity.detailsView.getText().toString());
		swipe(300);
		swipe(300);
		assertEquals("a.png", activity.titleView.getText().toString());
		assertEquals("1/3", activity.detailsView.getText().toString());
	}

	@Test
	public void rotateTurnsAQuarter() throws Exception {
		open("b.png", "b.png");
		pick(R.id.menu_rotate);
		assertEquals(90, activity.slider.getCurrentSlider().imageView.getAppliedOrientation());
		pick(R.id.menu_rotate);
		pick(R.id.menu_rotate);
		pick(R.id.menu_rotate);
		assertEquals(0, activity.slider.getCurrentSlider().imageView.rotationStep);
	}

	@Test
	public void pinchZoomsAndRefreshKeepsThePicture() throws Exception {
		open("b.png", "b.png");
		FreshProcess.drag(activity.slider, 0, 300);
		float zoom = activity.slider.getCurrentSlider().imageView.getZoom();
		assertTrue(String.valueOf(zoom), zoom > 1.5f && zoom <= 4f);
		pick(R.id.menu_refresh);
		assertEquals(1f, activity.slider.getCurrentSlider().imageView.getZoom(), 0f);
		assertTrue(activity.slider.getCurrentSlider().imageView.getDrawable() != null);
	}

	@Test
	public void animationIsKeptAfterARestart() throws Exception {
		open("b.png", "b.png");
		pick(R.id.menu_animation);
		ListView list = ((ListDialog) ShadowDialog.getLatestDialog()).listView;
		list.performItemClick(null, 4, 4); // "Cube"
		FreshProcess.settle(5);
		activity.finish();
		FreshProcess.start();
		open("b.png", "b.png");
		assertEquals(4, activity.animation);
		assertEquals(4, activity.slider.transformerIndex);
	}

	@Test
	public void deleteAsksThenShowsTheNextPicture() throws Exception {
		open("b.png", "a.png", "b.png", "c.png");
		Dialog ask = pick(R.id.menu_delete);
		assertTrue(new File(dir, "b.png").exists());
		ask.findViewById(R.id.ok).performClick();
		FreshProcess.settle(20);
		assertFalse(new File(dir, "b.png").exists());
		assertEquals("c.png", activity.titleView.getText().toString());
		assertEquals("2/2", activity.detailsView.getText().toString());
	}

	@Test
	public void metadataListsTheExifAndEditsOnlyAJpeg() throws Exception {
		open("d.jpg", "d.jpg");
		Dialog jpeg = pick(R.id.menu_metadata);
		String text = ((android.widget.TextView) jpeg.findViewById(R.string.metadata)).getText().toString();
		assertTrue(text, text.contains("Model: Model X100"));
		assertTrue(text, text.contains("Orientation: 90"));
		assertEquals(View.VISIBLE, jpeg.findViewById(R.id.ok).getVisibility());
		jpeg.dismiss();
		open("a.png", "a.png");
		assertEquals(View.GONE, pick(R.id.menu_metadata).findViewById(R.id.ok).getVisibility());
	}

	@Test
	public void setAsAndEditGoToAnotherApp() throws Exception {
		ComponentName other = new ComponentName("org.example.other", "org.example.other.Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
		for (String action : new String[] { Intent.ACTION_ATTACH_DATA, Intent.ACTION_EDIT }) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("*/*");
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other, filter);
		}
		open("d.jpg", "d.jpg");
		pick(R.id.menu_set_as);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_ATTACH_DATA, sent.getAction());
		assertEquals(other, sent.getComponent());
		assertEquals("content", sent.getData().getScheme());
		assertEquals("image/jpeg", sent.getType());
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		pick(R.id.menu_edit);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, sent.getAction());
		assertEquals("content", sent.getData().getScheme());
		assertEquals("image/*", sent.getType());
	}

	@Test
	public void aPictureRowShowsItsThumbnail() throws Exception {
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(10);
		PageGridView grid = browse.getActiveGrid();
		View row = null;
		int red = 0;
		// The thumbnails are made by the loader's own thread, as the rows are shown (again, as on a
		// refresh, when the loader's thread was just leaving).
		for (int round = 0; round < 15 && red < 400; round++) {
			if (row == null || round % 5 == 4) {
				browse.navigationHub.open(grid, FileInfo.create(null, dir.getPath(), true));
			}
			FreshProcess.settle(10);
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (String.valueOf(grid.getChildAt(i).getContentDescription()).split("\n")[0].equals("a.png")) {
					row = grid.getChildAt(i);
				}
			}
			if (row == null) {
				continue;
			}
			Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(drawn));
			red = 0;
			for (int x = 0; x < drawn.getWidth(); x++) {
				for (int y = 0; y < drawn.getHeight(); y++) {
					red += drawn.getPixel(x, y) == Color.RED ? 1 : 0;
				}
			}
		}
		assertTrue("red pixels: " + red, red >= 400);
	}

	private void png(String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Opens the file as the browse screen does, handing on the folder's items listed. */
	private void open(String name, String... folder) throws Exception {
		List<FileInfo> items = new ArrayList<>();
		for (String item : folder) {
			items.add(FileOperations.findInfo(new File(dir, item).getPath()));
		}
		SettingKeys.selectedItems = items;
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(dir, name)), "image/*")
				.putExtra("current_folder", items.size());
		ActivityController<ImageViewerActivity> controller = Robolectric.buildActivity(ImageViewerActivity.class, intent);
		activity = controller.setup().get();
		FreshProcess.settle(15);
	}

	/** Taps Menu and the row; returns the dialog shown last. */
	private Dialog pick(int id) throws Exception {
		activity.findViewById(R.id.overflow).performClick();
		return Screen.pickRow(activity.helper.popup.listView, id);
	}

	private void swipe(float dx) throws Exception {
		FreshProcess.drag(activity.slider, dx, 0);
		FreshProcess.settle(10);
	}
}
