package com.fenbemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of action buttons beside a list item.
 */
public class ItemActionBar extends LinearLayout {

	/**
	 * Told which action (0 remove, 1 edit) was picked on the item at position; true when the
	 * action was consumed.
	 */
	public interface ActionCallback {
		public boolean onItemAction(int position, int action);
	}

	public ItemActionBar(Context context) {
		this(context, null);
	}

	public ItemActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
