package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.adapter.WrapperAdapter;

/**
 * List whose rows can be reordered: a row is picked up by the drag handle drawn at its end, follows
 * the finger while the other rows make room, and is moved in the adapter where it is dropped.
 */
public class MiDraggableListView extends MiListView {

	public interface DragListener {
		/**
		 * Called after a drop moved the item from fromPosition to toPosition; to is the item that
		 * was at toPosition before.
		 */
		public void onItemMoved(ListItem from, ListItem to, int fromPosition, int toPosition);
	}

	/**
	 * Shows the input adapter's items in the order they take while one of them is dragged: the
	 * dragged item at the hover position, the ones between shifted by one.
	 */
	public final class DraggableAdapter extends WrapperAdapter {

		DraggableAdapter(ListAdapter input) {
			super(input);
		}

		/** The input position shown at the given position. */
		int toInputPosition(int position) {
			if (dragFrom < 0 || dragFrom == dragTo) {
				return position;
			}
			if (position == dragTo) {
				return dragFrom;
			}
			if (dragFrom < dragTo && position >= dragFrom && position < dragTo) {
				return position + 1;
			}
			if (dragFrom > dragTo && position > dragTo && position <= dragFrom) {
				return position - 1;
			}
			return position;
		}

		@Override
		public Object getItem(int position) {
			return super.getItem(toInputPosition(position));
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(toInputPosition(position));
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(toInputPosition(position));
		}

		@Override
		public boolean isEnabled(int position) {
			return super.isEnabled(toInputPosition(position));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(toInputPosition(position), convertView, parent);
			// The dragged row leaves a gap; its picture follows the finger.
			view.setAlpha(dragFrom >= 0 && position == dragTo ? 0f : 1f);
			return view;
		}
	}

	/** Set by lists that must keep their order. */
	public boolean reorderDisabled;
	/** Set while the list's content must not be moved. */
	public boolean dragLocked;

	private DragListener dragListener;
	private ItemActionBar.ActionCallback actionCallback;
	private float swipeX, swipeY;
	private DraggableAdapter dragAdapter;
	private Drawable handle;
	private final Paint dragPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap dragImage;
	int dragFrom = -1;
	int dragTo = -1;
	private float dragY;
	private float grabOffset;

	public MiDraggableListView(Context context) {
		this(context, null);
	}

	public MiDraggableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dragPaint.setAlpha(200);
	}

	/**
	 * Readies the list for content that the user may order, as the drawer's bookmarks.
	 */
	public final void init() {
		reorderDisabled = false;
		dragLocked = false;
		setItemsCanFocus(false);
	}

	public final void setDragListener(DragListener listener) {
		this.dragListener = listener;
	}

	/**
	 * Rows of editable items then show their action bar when a finger is drawn left across them.
	 */
	public final void setActionCallback(ItemActionBar.ActionCallback callback) {
		this.actionCallback = callback;
	}

	/**
	 * True when the event ends a swipe to the left over a quarter of the list's width: the bar of
	 * the row where it began shows.
	 */
	private boolean swiped(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			swipeX = ev.getX();
			swipeY = ev.getY();
			return false;
		}
		if (ev.getActionMasked() != MotionEvent.ACTION_UP || actionCallback == null || swipeX - ev.getX() < getWidth() / 4f) {
			return false;
		}
		int position = pointToPosition((int) swipeX, (int) swipeY);
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || !(getItemAtPosition(position) instanceof ListItem) || !((ListItem) getItemAtPosition(position)).editable) {
			return false;
		}
		new ItemActionBar(getContext()).show(row, position, actionCallback);
		return true;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		dragFrom = dragTo = -1;
		dragAdapter = adapter == null ? null : new DraggableAdapter(adapter);
		// The outer wrapper is the list's own; the drag layer under it reorders, the input
		// adapter under that holds the items.
		super.setAdapter(dragAdapter == null ? null : new WrapperAdapter(dragAdapter));
	}

	@SuppressWarnings("rawtypes")
	public final MenuItemAdapter getInputAdapter() {
		return dragAdapter == null ? null : (MenuItemAdapter) dragAdapter.getWrappedAdapter();
	}

	private boolean canReorder() {
		return !reorderDisabled && !dragLocked && dragAdapter != null && dragAdapter.getCount() > 1;
	}

	private Drawable getHandle() {
		if (handle == null) {
			handle = Theme.getDrawable(R.drawable.icon_drag_handle, false);
		}
		return handle;
	}

	private int handleWidth() {
		return Math.max(getHandle().getIntrinsicWidth(), getWidth() / 8);
	}

	private boolean onHandle(float x) {
		int w = handleWidth();
		return ResourceHelper.isRtl ? x < w : x > getWidth() - w;
	}

	private boolean startDrag(float x, float y) {
		if (!canReorder() || !onHandle(x)) {
			return false;
		}
		int position = pointToPosition((int) x, (int) y);
		if (position < 0) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null || row.getWidth() <= 0 || row.getHeight() <= 0) {
			return false;
		}
		dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(dragImage));
		grabOffset = y - row.getTop();
		dragY = y;
		dragFrom = dragTo = position;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		dragAdapter.notifyDataSetChanged();
		return true;
	}

	private void moveDrag(float y) {
		dragY = y;
		int position = rowAt(y);
		if (position >= 0 && position != dragTo) {
			dragTo = position;
			dragAdapter.notifyDataSetChanged();
		}
		// Near the top or bottom edge the list scrolls, so rows out of sight can be reached.
		int edge = getHeight() / 8;
		if (y < edge) {
			smoothScrollBy(-(int) (edge - y), 0);
		} else if (y > getHeight() - edge) {
			smoothScrollBy((int) (y - getHeight() + edge), 0);
		}
		invalidate();
	}

	/**
	 * The row at y; a y on a divider counts for the row above it, one above or below all rows
	 * for the first or last shown.
	 */
	private int rowAt(float y) {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			if (y < getChildAt(i).getBottom() + getDividerHeight()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return count > 0 ? getFirstVisiblePosition() + count - 1 : -1;
	}

	/**
	 * Drops the dragged item at the hover position. With apply false the drag is cancelled and the
	 * order stays.
	 */
	private void endDrag(boolean apply) {
		int from = dragFrom, to = dragTo;
		dragFrom = dragTo = -1;
		if (dragImage != null) {
			dragImage.recycle();
			dragImage = null;
		}
		if (apply && from >= 0 && to >= 0 && from != to) {
			moveItem(from, to);
		}
		dragAdapter.notifyDataSetChanged();
		invalidate();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void moveItem(int from, int to) {
		ListAdapter input = dragAdapter.getWrappedAdapter();
		Object moved = input.getItem(from);
		Object target = input.getItem(to);
		if (!(input instanceof ArrayAdapter)) {
			return;
		}
		ArrayAdapter array = (ArrayAdapter) input;
		array.setNotifyOnChange(false);
		array.remove(moved);
		array.insert(moved, to);
		array.notifyDataSetChanged();
		if (dragListener != null) {
			dragListener.onItemMoved(moved instanceof ListItem ? (ListItem) moved : null,
					target instanceof ListItem ? (ListItem) target : null, from, to);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(ev.getX(), ev.getY())) {
			return true;
		}
		return dragFrom >= 0 || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom < 0) {
			if (swiped(ev)) {
				// The row is not opened as well.
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			if (ev.getActionMasked() != MotionEvent.ACTION_DOWN || !startDrag(ev.getX(), ev.getY())) {
				return super.onTouchEvent(ev);
			}
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveDrag(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
			moveDrag(ev.getY());
			endDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(false);
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!canReorder()) {
			return;
		}
		Drawable h = getHandle();
		int w = h.getIntrinsicWidth(), hh = h.getIntrinsicHeight();
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			if (row.getAlpha() == 0f) {
				continue;
			}
			int left = ResourceHelper.isRtl ? row.getLeft() : row.getRight() - w;
			int top = row.getTop() + (row.getHeight() - hh) / 2;
			h.setBounds(left, top, left + w, top + hh);
			h.draw(canvas);
		}
		if (dragImage != null) {
			canvas.drawBitmap(dragImage, 0, dragY - grabOffset, dragPaint);
		}
	}
}
