package com.fenbemex.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The y of the middle of the shown row i. */
	private static float rowY(MiDraggableListView list, int i) {
		View row = list.getChildAt(i);
		return (row.getTop() + row.getBottom()) / 2f;
	}

	private static void drag(MiDraggableListView list, float x, int fromRow, int toRow) {
		layout(list, 400, 1000);
		float from = rowY(list, fromRow), to = rowY(list, toRow);
		touch(list, MotionEvent.ACTION_DOWN, x, from);
		touch(list, MotionEvent.ACTION_MOVE, x, to);
		touch(list, MotionEvent.ACTION_UP, x, to);
	}

	private static void layout(View view, int width, int height) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
	}

	@Test
	public void patternLockRecordsCellsAsCode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PatternLockView lock = new PatternLockView(activity);
		layout(lock, 300, 300);
		final List<String> codes = new ArrayList<String>();
		lock.setOnPatternListener(new PatternLockView.OnPatternListener() {
			@Override
			public void onPatternDetected(String code) {
				codes.add(code);
			}
		});

		// Cells are 100 px: 1 at (50, 50), 3 at (250, 50), 9 at (250, 250). The line from 1 to 3
		// passes 2 and the one from 3 to 9 passes 6; going back over 2 adds nothing.
		touch(lock, MotionEvent.ACTION_DOWN, 50, 50);
		touch(lock, MotionEvent.ACTION_MOVE, 250, 50);
		touch(lock, MotionEvent.ACTION_MOVE, 250, 250);
		touch(lock, MotionEvent.ACTION_MOVE, 150, 50);
		touch(lock, MotionEvent.ACTION_UP, 150, 50);
		// The middle cell 5 lies between 1 and 9; a touch off every dot records nothing there.
		touch(lock, MotionEvent.ACTION_DOWN, 50, 50);
		touch(lock, MotionEvent.ACTION_MOVE, 100, 160);
		touch(lock, MotionEvent.ACTION_UP, 250, 250);
		// A cancelled pattern and one that touched no dot are not reported.
		touch(lock, MotionEvent.ACTION_DOWN, 50, 50);
		touch(lock, MotionEvent.ACTION_CANCEL, 50, 50);
		touch(lock, MotionEvent.ACTION_DOWN, 100, 100);
		touch(lock, MotionEvent.ACTION_UP, 100, 100);

		assertEquals(Arrays.asList("12369", "159"), codes);
	}

	@Test
	public void draggableListMovesDroppedRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MiDraggableListView list = new MiDraggableListView(activity);
		final List<String> items = new ArrayList<String>(Arrays.asList("A", "B", "C", "D", "E"));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items);
		list.setAdapter(adapter);
		final List<int[]> moves = new ArrayList<int[]>();
		list.setDragListener(new MiDraggableListView.DragListener() {
			@Override
			public void onItemMoved(com.fenbemex.dialog.ListItem from, com.fenbemex.dialog.ListItem to, int fromPosition,
					int toPosition) {
				moves.add(new int[] { fromPosition, toPosition });
			}
		});
		FrameLayout root = new FrameLayout(activity);
		root.addView(list);
		activity.setContentView(root);
		float handleX = 395;

		// Row A is picked up by its handle and dropped on row C: A lands at position 2.
		drag(list, handleX, 0, 2);
		assertEquals(Arrays.asList("B", "C", "A", "D", "E"), items);
		assertEquals(1, moves.size());
		assertEquals(0, moves.get(0)[0]);
		assertEquals(2, moves.get(0)[1]);

		// Upward: E dropped on B goes to position 1.
		drag(list, handleX, 4, 1);
		assertEquals(Arrays.asList("B", "E", "C", "A", "D"), items);

		// Away from the handle, or on a list that keeps its order, nothing moves.
		drag(list, 20, 0, 2);
		list.reorderDisabled = true;
		drag(list, handleX, 0, 2);
		assertEquals(Arrays.asList("B", "E", "C", "A", "D"), items);
		assertEquals(2, moves.size());
	}
}
