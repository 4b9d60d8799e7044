package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenbemex.adapter.GridBase;
import com.fenbemex.widgets.PageGridView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the browse screen lists the storage root, a tap opens a folder and back goes up again.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {

	@Before
	public void newProcess() {
		com.fenbemex.test.FreshProcess.start();
	}

	@Test
	public void listsOpensFolderAndGoesBack() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "Docs/Inner").mkdirs();
		Files.write(new File(root, "Docs/note.txt").toPath(), "hello".getBytes());
		Files.write(new File(root, "top.txt").toPath(), "x".getBytes());

		BrowseActivity activity = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		settle();
		PageGridView grid = activity.getActiveGrid();
		assertEquals(root.getPath(), grid.getIAdapter().currentDir);
		assertTrue(names(grid).toString(), names(grid).containsAll(List.of("Docs", "top.txt")));

		tap(grid, names(grid).indexOf("Docs"));
		assertEquals(new File(root, "Docs").getPath(), grid.getIAdapter().currentDir);
		assertEquals(List.of("Inner", "note.txt"), names(grid));

		activity.onBackPressed();
		settle();
		assertEquals(root.getPath(), grid.getIAdapter().currentDir);
		assertTrue(names(grid).contains("top.txt"));
	}

	private static List<String> names(PageGridView grid) {
		GridBase adapter = grid.getIAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		return names;
	}

	/** A finger's tap on the row at the position, as the touch screen sends it. */
	private static void tap(PageGridView grid, int position) throws Exception {
		View row = grid.getChildAt(position);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		float x = at[0] + row.getWidth() / 2f, y = at[1] + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		row.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		row.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Runs the main looper's due and delayed tasks while the loaders' threads work. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}
}
