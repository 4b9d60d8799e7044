package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A list shown in a popup window under an anchor view: the drop-down of menus, combos and the
 * editor's completions.
 */
public class ActionPopup {

	/**
	 * The popup's list.
	 */
	public static class DropDownListView extends MiListView {

		public DropDownListView(Context context) {
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
	}

	public final Context context;
	public final PopupWindow popupWindow;
	/** The same window as popupWindow. */
	public final PopupWindow window;
	public DropDownListView listView;
	public View anchorView;
	public AdapterView.OnItemClickListener itemClickListener;

	public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
	public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
	public int horizontalOffset;
	public int verticalOffset;
	public boolean verticalOffsetEnabled;
	public boolean focusable;
	public boolean alwaysVisible;
	public boolean forceIgnoreOutsideTouch;
	public int inputMethodMode = PopupWindow.INPUT_METHOD_FROM_FOCUSABLE;
	/** Set by the completion view when it opens the list; the list opens whole either way. */
	public int animationMode;

	private ListAdapter adapter;

	public ActionPopup(Context context) {
		this.context = context;
		this.popupWindow = new PopupWindow(context);
		this.window = popupWindow;
		popupWindow.setInputMethodMode(inputMethodMode);
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		if (listView != null) {
			listView.setAdapter(adapter);
		}
	}

	public void setBackgroundDrawable(Drawable drawable) {
		popupWindow.setBackgroundDrawable(drawable);
	}

	public void setAnimationStyle(int style) {
		popupWindow.setAnimationStyle(style);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setInputMethodMode(int mode) {
		this.inputMethodMode = mode;
		popupWindow.setInputMethodMode(mode);
	}

	/**
	 * Whether the popup may cover the input method (1 keeps it clear of it, 2 ignores it).
	 */
	public void setPositionMode(int mode) {
		setInputMethodMode(mode);
	}

	public void setVerticalOffset(int offset) {
		this.verticalOffset = offset;
		this.verticalOffsetEnabled = true;
	}

	/**
	 * The popup's own width; padding is its background's and is not added.
	 */
	public void setWidth(int width, Rect padding) {
		this.width = width;
	}

	/**
	 * The list's width: the background's padding is added around it.
	 */
	public void setContentWidth(int width, Rect padding) {
		this.width = width + padding.left + padding.right;
	}

	public void selectPosition(int position) {
		setSelection(position);
	}

	public void setSelection(int position) {
		if (listView != null && popupWindow.isShowing()) {
			listView.setSelection(position);
		}
	}

	public int getSelectedItemPosition() {
		return popupWindow.isShowing() && listView != null ? listView.getSelectedItemPosition()
				: ListView.INVALID_POSITION;
	}

	public long getSelectedItemId() {
		return popupWindow.isShowing() && listView != null ? listView.getSelectedItemId() : ListView.INVALID_ROW_ID;
	}

	public Object getSelectedItem() {
		return popupWindow.isShowing() && listView != null ? listView.getSelectedItem() : null;
	}

	public View getSelectedView() {
		return popupWindow.isShowing() && listView != null ? listView.getSelectedView() : null;
	}

	/**
	 * Drops the list's key selection, as after the text changed under it.
	 */
	public void refreshList() {
		if (listView != null) {
			listView.setSelection(ListView.INVALID_POSITION);
			listView.requestLayout();
		}
	}

	/**
	 * Up and down move the selection through the showing list; true when the key was used.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (!popupWindow.isShowing() || listView == null || adapter == null) {
			return false;
		}
		if (keyCode != KeyEvent.KEYCODE_DPAD_UP && keyCode != KeyEvent.KEYCODE_DPAD_DOWN) {
			return false;
		}
		int count = adapter.getCount();
		if (count <= 0) {
			return false;
		}
		int position = listView.getSelectedItemPosition();
		boolean down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
		if (position == ListView.INVALID_POSITION) {
			position = down ? 0 : count - 1;
		} else {
			position += down ? 1 : -1;
			if (position < 0 || position >= count) {
				// Past either end the selection goes back to the text.
				refreshList();
				return false;
			}
		}
		listView.setSelection(position);
		return true;
	}

	public void show() {
		if (anchorView == null) {
			return;
		}
		if (listView == null) {
			listView = new DropDownListView(context);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (itemClickListener != null) {
						itemClickListener.onItemClick(parent, view, position, id);
					}
				}
			});
			listView.setAdapter(adapter);
			popupWindow.setContentView(listView);
		}
		int w = width == ViewGroup.LayoutParams.WRAP_CONTENT ? anchorView.getWidth() : width;
		int y = verticalOffsetEnabled ? verticalOffset : 0;
		int h = height;
		if (h == ViewGroup.LayoutParams.WRAP_CONTENT) {
			// The list's own height, at most the room beside the anchor: a list that does not fit
			// below the anchor opens above it, and one taller than the room scrolls.
			int room = popupWindow.getMaxAvailableHeight(anchorView, y);
			Rect padding = new Rect();
			if (popupWindow.getBackground() != null) {
				popupWindow.getBackground().getPadding(padding);
			}
			listView.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, w - padding.left - padding.right), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(room, View.MeasureSpec.AT_MOST));
			h = Math.min(room, listView.getMeasuredHeight() + padding.top + padding.bottom);
		}
		popupWindow.setWidth(w);
		popupWindow.setHeight(h);
		popupWindow.setInputMethodMode(inputMethodMode);
		popupWindow.setFocusable(focusable || popupWindow.isFocusable());
		popupWindow.setOutsideTouchable(!forceIgnoreOutsideTouch && !alwaysVisible);
		if (popupWindow.isShowing()) {
			popupWindow.update(anchorView, horizontalOffset, y, w, h);
		} else {
			popupWindow.showAsDropDown(anchorView, horizontalOffset, y);
		}
	}

	/** The keys that pick the selected row: enter and the centre of the direction pad. */
	public static boolean isConfirmKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
	}

	public void hide() {
		dismiss();
	}

	public void dismiss() {
		popupWindow.dismiss();
		if (listView != null) {
			listView.setSelection(ListView.INVALID_POSITION);
		}
	}
}
