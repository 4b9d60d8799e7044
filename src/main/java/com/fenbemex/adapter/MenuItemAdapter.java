/*
 * Turns entries into popup menu rows. getView inflates menu_item rows with an ItemViewHolder as
 * the tag, then binds either a plain object, shown as its String.valueOf text, or a ListItem. A
 * ListItem's label, description, icon, edit button and side icon are laid out with margins and
 * padding that follow RTL. A ListItem row is rebound only when the item reports a change or its
 * sort key differs from the one the holder last showed. Edit button listeners come from setIconRes
 * or setIconDrawable and are attached only when a row is inflated.
 */
package com.fenbemex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import app.util.AppUtils;
import app.util.ViewTinter;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.util.Arrays;
import java.util.List;

public final class MenuItemAdapter<T> extends ArrayAdapter<T> {
	/**
	 * Row height and edit button size in pixels; it is 0 when no dimension resource was given.
	 */
	private int iconSize;
	public   int itemWidth;
	public boolean hasIcon;
	public   boolean showArrow;

	private String clipText;

	private LayoutInflater inflater;

	public  final List<T> items;

	/**
	 * With 0, an icon's start margin is paddingTotal; any other value uses size10 plus size3.
	 */
	private int iconMode = 0;
	public  int marginPx;
	private boolean showIcons = true;
	public   boolean showSubtitle = true;

	private View.OnClickListener iconClickListener;

	private Drawable iconDrawable;
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public final boolean onLongClick(View v) {
			AppUtils.postToast(clipText);
			return true;
		}
	};

	public MenuItemAdapter(Context context, List<T> objects, int iconSize, int iconMode) {
		super(context, -1, objects);

		items = objects;

		init(context, iconSize, iconMode);
	}

	public MenuItemAdapter(Context context, T[] objects) {
		super(context, -1, Arrays.asList(objects));
		items = null;
		// Array-built adapters take their row height from popup_item_height and use icon mode 0.
		init(context, R.dimen.popup_item_height, 0);
	}

	private void init(Context context, int icons, int iconMode) {
		inflater = LayoutInflater.from(context);

		this.iconMode = iconMode;

		// icons is a dimension resource id; a positive id enables hasIcon and sets iconSize from
		// that resource.
		hasIcon = icons > 0;

		if (hasIcon) {
			iconSize = context.getResources().getDimensionPixelSize(icons);
		}
	}

	public final void setIconRes(android.view.View.OnClickListener iconClickListener, int icon, int clipTextRes) {
		setIconDrawable(iconClickListener, Theme.getDrawable(icon, false), clipTextRes);
	}

	public final void setIconDrawable(android.view.View.OnClickListener iconClickListener, Drawable drawable,
			int clipTextRes) {
		this.iconClickListener = iconClickListener;
		iconDrawable = drawable;
		this.clipText = ResourceHelper.getText(clipTextRes);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		T entry = getItem(position);
		boolean primitive = !(entry instanceof ListItem);

		final int paddingTotal = SizeUtils.paddingTotal;
		ItemViewHolder holder;
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.menu_item, parent, false);

			// Plain entries and highlighted ListItems get the highlighted background, and other
			// ListItems get none. This runs only at inflation, so a recycled row keeps its first
			// background.
			ViewTinter.applyBackground(convertView,
					!primitive && !((ListItem) entry).highlighted ? null : Theme.getHighlightedEmptyDrawable());

			holder = new ItemViewHolder(convertView, hasIcon, itemWidth);

			// The view id is the position for plain entries and the ListItem id otherwise; it is
			// also fixed at inflation.
			convertView.setId(primitive ? position : (((ListItem) entry).id));
			convertView.setTag(holder);
			convertView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

			convertView.getLayoutParams().height = iconSize > 0 ? iconSize : ViewGroup.LayoutParams.WRAP_CONTENT;

			final ImageView editButton;

			if (iconClickListener != null) {
				editButton = holder.getEditButton();
				editButton.setOnClickListener(iconClickListener);
				editButton.setOnLongClickListener(longClickListener);
				editButton.setContentDescription(clipText);
				if (!primitive && (iconSize > 0)) {
					editButton.getLayoutParams().width = iconSize;
					editButton.getLayoutParams().height = iconSize;
				}
			}
		} else {
			// Recycled rows pick up the current layout direction; new rows keep the default from
			// inflation.
			convertView.setLayoutDirection(ResourceHelper.isRtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
			holder = (ItemViewHolder) convertView.getTag();

		}

		if (primitive) {
			holder.getNameView().setText(String.valueOf(entry));
			holder.getNameView().setPadding(paddingTotal, 0, paddingTotal, 0);
		} else {
			ListItem item = (ListItem) entry;
			// Rebinding is skipped when the item is unchanged and the holder already shows its
			// sort key; this early return also skips all icon and padding work.
			boolean update = item.changed || (item.getSortKey() != holder.stableId);
			if (!update) {
				return convertView;
			}
			holder.stableId = item.getSortKey();
			final ImageView editButton;

			// The edit button appears only for enabled items when a listener exists. Its tag holds
			// the row position.
			if (iconClickListener != null && item.enabled) {
				editButton = holder.getEditButton();
				editButton.setTag(Integer.valueOf(position));
				editButton.setImageDrawable(iconDrawable);
				editButton.setFocusable(false);
				// this entry never shows the edit button
				boolean hideEdit = item.id == 13657;

				if (showIcons && !hideEdit && holder.getEditButton().getVisibility() != View.VISIBLE) {
					holder.getEditButton().setVisibility(View.VISIBLE);
				} else if ((!showIcons || hideEdit) && holder.getEditButton().getVisibility() != View.GONE) {
					holder.getEditButton().setVisibility(View.GONE);
				}
			} else {
				holder.getEditButton().setVisibility(View.GONE);
			}

			CharSequence buffer;

			buffer = item.getLabel();

			holder.getNameView().setText(buffer == null ? "null" : buffer);

			// Center gravity
			holder.getNameView().setGravity(
					item.centered ? Gravity.CENTER : (ResourceHelper.isRtl ? Gravity.RIGHT : Gravity.LEFT));

			if (showSubtitle) {

				buffer = item.getDescription();

				holder.getInfoView().setText(buffer);

				holder.getInfoView().setVisibility(TextUtils.isEmpty(buffer) ? View.GONE : View.VISIBLE);
			} else {
				holder.getInfoView().setVisibility(View.GONE);
			}

			// The image slot is shown when the item has an icon or its first data value is a
			// FileInfo.
			if (item.getIcon() != null || item.getData(0) instanceof FileInfo) {

				if (holder.getImageView().getVisibility() != View.VISIBLE) {
					holder.getImageView().setVisibility(View.VISIBLE);
				}
				holder.getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.getImageView().useShader = showArrow;
				holder.getImageView().setImageDrawable(item.getIcon());
				Object data = item.getData(0);
				if (data instanceof FileInfo) {

					final FileInfo f = (FileInfo) data;
					// For a local FileInfo of this type, a thumbnail is requested; if the loader
					// accepts, the shader is turned off and the view is redrawn.
					if (!f.remote && f.type == 16384) {
						if (AppImpl.icons.loader.requestThumbnail(holder, f.path, f, f.type)) {
							holder.getImageView().useShader = false;
							holder.getImageView().invalidate();
						}
					}
				}

				// The start margin is paddingTotal with iconMode 0, otherwise size10 plus size3,
				// and the end margin is size5. RTL swaps which side gets each value.
				int left = iconMode == 0 ? SizeUtils.paddingTotal
						: (SizeUtils.size10 + SizeUtils.size3);

				int right = SizeUtils.size5;

				int top = marginPx;
				int bottom = marginPx;

				((ViewGroup.MarginLayoutParams) holder
						.getImageView().getLayoutParams())
						.setMargins(
								ResourceHelper.isRtl ? right : left,
								top,
								ResourceHelper.isRtl ? left : right,
								bottom);

				// An indented icon gets twice the start-side margin that was just set.
				if (item.indented) {
					if (ResourceHelper.isRtl) {
						((android.widget.LinearLayout.LayoutParams) holder
								.getImageView().getLayoutParams()).rightMargin = left * 2;
					} else {
						((android.widget.LinearLayout.LayoutParams) holder
								.getImageView().getLayoutParams()).leftMargin = left * 2;
					}
				}

				// With an icon, text gets size5 on the icon side and paddingTotal on the far side,
				// swapped in RTL.
				holder.getNameView()
						.setPadding(
								(ResourceHelper.isRtl ? paddingTotal
										: SizeUtils.size5),
										0,
										(ResourceHelper.isRtl ? SizeUtils.size5
												: paddingTotal), 0);

				holder.getInfoView()
						.setPadding(
								(ResourceHelper.isRtl ? paddingTotal
										: SizeUtils.size5),
										0,
										(ResourceHelper.isRtl ? SizeUtils.size5
												: paddingTotal), 0);
			} else {
				if (holder.getImageView().getVisibility() != View.GONE) {
					holder.getImageView().setVisibility(View.GONE);
				}
				holder.getNameView().setPadding(paddingTotal, 0,
						paddingTotal, 0);

				holder.getInfoView().setPadding(paddingTotal, 0,
						paddingTotal, 0);
			}

			if (item.secondaryIcon != null) {
				// The side icon goes on the right when exactly one of RTL and sideIconAtEnd holds.
				// For example, LTR with sideIconAtEnd puts it on the right, and RTL with
				// sideIconAtEnd puts it on the left.
				if ((ResourceHelper.isRtl && !item.sideIconAtEnd) || (!ResourceHelper.isRtl && item.sideIconAtEnd)) {
					holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(null, null,
							item.secondaryIcon, null);
				} else {

					holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(item.secondaryIcon, null,
							null, null);
				}
			} else {
				holder.getNameView().setCompoundDrawablesWithIntrinsicBounds(null, null, null,
						null);
			}

			// Only values above 1 change the name line; otherwise its line settings stay as they
			// were.
			if (item.maxLines > 1) {
				holder.getNameView().setSingleLine(false);
				holder.getNameView().setMaxLines(item.maxLines);
			}
		}

		return convertView;
	}

	@Override
	public final boolean hasStableIds() {
		return true;
	}
}
