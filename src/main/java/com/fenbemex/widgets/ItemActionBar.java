package com.fenbemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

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

	/**
	 * Shows the remove and edit buttons over the end of the row; a tap on one closes the bar and
	 * hands its action on the item at position to the callback.
	 */
	public final void show(View row, int position, ActionCallback callback) {
		PopupWindow window = new PopupWindow(this, LayoutParams.WRAP_CONTENT, row.getHeight(), true);
		window.setBackgroundDrawable(Theme.getDrawable(R.drawable.bg_popup, false));
		int[] icons = { R.drawable.button_delete, R.drawable.button_rename }, labels = { R.string.remove, R.string.modify };
		for (int action = 0; action < icons.length; action++) {
			MiImageView button = new MiImageView(getContext());
			button.setScaleType(ScaleType.CENTER);
			button.setImageDrawable(Theme.getDrawableOrError(icons[action]));
			button.setContentDescription(ResourceHelper.getText(labels[action]));
			int picked = action;
			button.setOnClickListener(v -> {
				window.dismiss();
				callback.onItemAction(position, picked);
			});
			addView(button, new LayoutParams(row.getHeight() * 2, LayoutParams.MATCH_PARENT));
		}
		window.showAsDropDown(row, row.getWidth() - row.getHeight() * 4, -row.getHeight());
	}
}
