/*
 * Caches the child views of one list row and configures each one the first time it is looked up.
 * The image view gets an optional square size, the name and info text views get theme colours,
 * sizes and fonts, and the edit button gets a highlighted background. The holder also keeps ids
 * that callers compare to tell whether the row already shows an item. setThumbnail posts a
 * BitmapSetTask so the bitmap is applied on the image view's UI thread.
 */
package com.fenbemex.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DebugLog;
import app.util.ViewTinter;

import com.fenbemex.dialog.FileListItemView;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleImageView;
import com.fenbemex.widgets.MiImageView;

public final class ItemViewHolder implements FileListItemView {
	private MiCircleImageView imageView = null;
	private MiImageView editButton = null;
	private TextView nameView = null;
	private TextView infoView = null;

	private int textPadding = SizeUtils.size5;
	private boolean singleLine;
	private int iconSize;
	private final View rootView;
	/**
	 * MenuItemAdapter sets this to the bound item's sort key; -1 means nothing has been bound yet.
	 */
	long stableId = -1;
	private boolean pending;
	private long loadedTag = -1;

	/**
	 * MenuItemAdapter passes hasIcon as imageLayout, which makes the info line single-line, and
	 * passes its itemWidth as iconSize.
	 */
	ItemViewHolder(View rootView, boolean imageLayout, int iconSize) {
		this.rootView = rootView;
		this.singleLine = imageLayout;
		this.iconSize = iconSize;
	}

	public final MiCircleImageView getImageView() {
		if (imageView == null) {
			imageView = (MiCircleImageView) rootView.findViewById(R.id.file_image);
			// A zero or negative iconSize keeps the size set by the layout.
			if (iconSize > 0) {
				imageView.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
			}
		}
		return imageView;
	}

	@Override
	public final void setFileIcon(Drawable drawable) {
		DebugLog.logDebugTag(">>>>", "Icon loaded > " + (drawable != null));
	}

	@Override
	public final void setItemId(long loadedTag) {
		this.loadedTag = loadedTag;
	}

	@Override
	public final void refreshIcon(boolean eject) {
		if (eject) {
			// postInvalidate can be called from any thread, while invalidate must run on the UI
			// thread.
			getImageView().postInvalidate();
		} else {
			getImageView().invalidate();
		}
	}

	@Override
	public final void setThumbnail(boolean eject, Bitmap bitmap) {
		getImageView().post(new BitmapSetTask(this, bitmap));
	}

	final ImageView getEditButton() {
		if (editButton == null) {
			editButton = (MiImageView) rootView.findViewById(R.id.file_edit);
			ViewTinter.applyBackground(editButton, Theme.getHighlightedEmptyDrawable());
			// The first lookup makes the button visible, so callers that want it hidden must set
			// GONE afterwards.
			editButton.setVisibility(View.VISIBLE);
		}
		return editButton;
	}

	public final TextView getNameView() {
		if (nameView == null) {
			nameView = (TextView) rootView.findViewById(R.id.file_name);
			nameView.setCompoundDrawablePadding(textPadding);
			nameView.setTextColor(Theme.getPopupPrimaryTextColors());
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);
			nameView.setTypeface(Theme.popupFont);
		}
		return nameView;
	}

	public final TextView getInfoView() {
		if (infoView == null) {
			infoView = (TextView) rootView.findViewById(R.id.file_info);
			infoView.setTextColor(Theme.getPopupSecondaryTextColors());
			infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.secondaryTextSize);
			infoView.setSingleLine(singleLine);
			infoView.setTypeface(Theme.secondaryFont);
		}
		return infoView;
	}

	@Override
	public final long getItemId() {
		return stableId;
	}

	@Override
	public final long getStoredId() {
		return loadedTag;
	}

	@Override
	public final boolean isDetached() {
		return pending;
	}

	@Override
	public final void markLoading() {
		pending = false;
	}
}
