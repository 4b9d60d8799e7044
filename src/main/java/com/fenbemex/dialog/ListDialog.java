/*
 * A form dialog that shows an optional message, an optional list in a MiDraggableListView backed
 * by a MenuItemAdapter, and a container for extra controls such as check boxes, links and password
 * fields. Every setList variant ends in setListAdapter, which binds listView and stores the
 * ItemListener. onItemClick, notifyItemsChanged and removeItem use listView without a null check,
 * so one of those calls must come first. The dialog's visibility is copied into the activity's
 * showBlocked flag.
 */
package com.fenbemex.dialog;

import android.content.Context;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;
import com.fenbemex.widgets.MiDraggableListView;
import com.fenbemex.widgets.MiEditText;
import com.fenbemex.widgets.adapter.WrapperAdapter;

import java.util.Arrays;
import java.util.List;

public class ListDialog extends FormDialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Bound once in the constructor; setMessage hides it when the message is empty.
	 */
	private final TextView messageView;
	/**
	 * Null until setListAdapter looks up list_alert; only getListAdapter checks for null.
	 */
	public MiDraggableListView listView;
	/**
	 * Made visible the first time addView puts a view into it.
	 */
	private ViewGroup extraContainer;
	/**
	 * May be null, in which case clicks only dismiss or mark items and long clicks are not
	 * consumed.
	 */
	private ItemListener itemListener;

	public ListDialog(Context context, String title, CharSequence message) {
		this(context, title, message, R.layout.dialog_list);
	}

	/**
	 * The layout must provide txt_message and extra_content; list_alert and dialog_progress are
	 * looked up later, and only when a list or progress is requested.
	 */
	public ListDialog(Context context, String title, CharSequence message, int layout) {
		super(context, true);

		setContentView(layout);

		super.setTitleText(title);

		messageView = (TextView) findViewById(R.id.txt_message);
		extraContainer = (ViewGroup) findViewById(R.id.extra_content);

		setMessage(message, false);
	}

	/**
	 * Builds the box with the inherited createCheckBox, passing null and 0 for its last two
	 * arguments, and appends it to the extra container.
	 */
	public final CheckBox addCheckBox(String text, int id, String tag, boolean state) {
		CheckBox checkBox = createCheckBox(text, id, tag, state, null, 0);
		addView(checkBox);
		return checkBox;
	}

	public final TextView addTextButton(final int linkResId, final View.OnClickListener listener) {
		String text = ResourceHelper.getText(linkResId);
		// The link spans the container width at its own text height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16.0F);
		params.topMargin = 0;
		params.bottomMargin = SizeUtils.size10;
		params.leftMargin = params.rightMargin = 0;
		TextView link = new TextView(activity);
		link.setTypeface(Theme.popupFont);
		link.setId(linkResId);
		link.setTextColor(Theme.getLinkColors());
		link.setText(text);
		link.setLayoutParams(params);
		link.setGravity(Gravity.CENTER_VERTICAL);
		link.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);
		link.setOnClickListener(listener);
		addView(link);
		return link;
	}

	/**
	 * Fixes itemWidth at 0 and leaves reordering disabled.
	 */
	public final <T> ListDialog setListItems(List<T> items, ItemListener itemListener, final int itemHeight, View.OnClickListener iconListener, int iconId,
			int iconDrawable, boolean showArrow) {
		return setListAdapter(items, itemListener, itemHeight, iconListener, iconId, iconDrawable, showArrow, 0, false);
	}

	public final <T> ListDialog setList(List<T> items, ItemListener itemListener, boolean showArrow) {
		return setListItems(items, itemListener, 0, null, 0, 0, showArrow);
	}

	public final Adapter getListAdapter() {
		if (listView != null)
			return listView.getAdapter();
		else {
			return null;
		}
	}

	/**
	 * Wraps the array with Arrays.asList and shows it with no arrow, no item height and no icon.
	 */
	public final <T> ListDialog setArrayItems(T[] items, ItemListener itemListener) {
		return setList(Arrays.asList(items), itemListener, false);
	}

	/**
	 * Each call creates a new MenuItemAdapter and replaces the stored listener. reorderable can
	 * only disable: passing true leaves reorderDisabled as it was, so an earlier call with false
	 * is not undone.
	 */
	public final <T> ListDialog setListAdapter(List<T> items, ItemListener itemListener, final int itemHeight, View.OnClickListener iconListener, int iconId,
			int iconDrawable, boolean showArrow, int itemWidth, boolean reorderable) {
		listView = (MiDraggableListView) findViewById(R.id.list_alert);
		listView.setDivider(Theme.getDrawable(R.drawable.popup_list_divider, true));
		listView.setVisibility(View.VISIBLE);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		MenuItemAdapter<T> itemAdapter = new MenuItemAdapter<T>(activity, items, itemHeight, 0);
		itemAdapter.showArrow = showArrow;
		itemAdapter.itemWidth = itemWidth;
		// Without an icon listener, iconId and iconDrawable are ignored.
		if (iconListener != null) {
			itemAdapter.setIconRes(iconListener, iconId, iconDrawable);
		}

		listView.setAdapter(itemAdapter);

		if (!reorderable) {
			listView.reorderDisabled = true;
		}

		this.itemListener = itemListener;
		return this;
	}

	public final <T> ListDialog setArrayItemsWithListener(T[] items, ItemListener itemListener, View.OnClickListener iconListener, int iconId,
			int iconDrawable) {
		return setListItems(Arrays.asList(items), itemListener, 0, iconListener, iconId, iconDrawable, false);
	}

	public final <T> ListDialog setListItemsDefaultHeight(List<T> items, ItemListener itemListener, boolean showArrow) {
		return setListItems(items, itemListener, R.dimen.popup_item_height, null, 0, 0, showArrow);
	}

	/**
	 * When false, a click marks the item checked and redraws the list instead of closing the
	 * dialog.
	 */
	public boolean dismissOnItemClick = true;

	public final ListDialog setDismissOnItemClick(boolean close) {
		dismissOnItemClick = close;
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Items are read from the input adapter by position; anything that is not a ListItem, null
		// included, counts as selectable.
		Object listItem = listView.getInputAdapter().getItem(position);
		boolean valid = listItem != null && listItem instanceof ListItem;

		if (valid && !((ListItem) listItem).selectable) {
			return;
		}

		if (itemListener != null) {
			// The listener receives okButton, not the clicked row view.
			itemListener.onItemClicked(okButton, position);
		}

		if (dismissOnItemClick) {
			dismiss();
		} else {
			// Items checked earlier are not cleared, so with dismissal off several items can end
			// up checked.
			if (valid) {
				((ListItem) listItem).checked = true;
			}
			listView.invalidateViews();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener's return value decides whether the long click is consumed; without a
		// listener it is not.
		if (itemListener != null) {
			return itemListener.onItemLongClicked(position);
		}
		return false;
	}

	public final void addView(View view) {
		if (extraContainer.getVisibility() != View.VISIBLE) {
			extraContainer.setVisibility(View.VISIBLE);
		}
		extraContainer.addView(view);
	}

	public final MiEditText addEditText(int id, String text, boolean clearText) {
		// The input type combines plain text with the password variation, so typed text is masked;
		// clearText is passed on to createEditText.
		MiEditText editText = createEditText(id, text, true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null,
				null, null, -1, -1, clearText, -1, null, false, false);
		addView(editText);

		return editText;
	}

	public final void setMessage(CharSequence message, boolean toUpper) {
		if (!TextUtils.isEmpty(message)) {
			// Start-aligned when the close button sits in the header (right in RTL), otherwise
			// centred.
			messageView.setGravity(Theme.dialogCloseInHeader ? (ResourceHelper.isRtl ? Gravity.RIGHT : Gravity.LEFT)
					: Gravity.CENTER_HORIZONTAL);
			if (messageView.getVisibility() != View.VISIBLE) {
				messageView.setVisibility(View.VISIBLE);
			}
			// Lets clickable spans inside the message react to taps.
			messageView.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence messageToSet = message;

			// Text after the first line break is shown in the secondary style
			if (!toUpper) {
				String msg = messageToSet.toString();
				int idx = msg.indexOf("\n");
				// For "Title\nDetails" idx is 5 and the spans cover the break and "Details"; for
				// "\nDetails" the break is dropped and idx 0 styles the whole text.
				if (idx >= 0) {
					if (idx == 0) {
						msg = msg.substring(1);
					}
					int color = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
					SpannableStringBuilder styledMessage = new SpannableStringBuilder(msg);
					styledMessage.setSpan(new ForegroundColorSpan(color), idx, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledMessage.setSpan(new AbsoluteSizeSpan(SizeUtils.mediumTextSize), idx, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					styledMessage.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), idx, msg.length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					messageToSet = styledMessage;
				}
			}
			messageView.setText(messageToSet);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		// showBlocked is stored on the activity, so isShowBlocked reports the last visibility
		// change of any dialog that writes it there.
		activity.showBlocked = visible;
	}

	@Override
	public boolean isShowBlocked() {
		return activity.showBlocked;
	}

	public final void notifyItemsChanged() {
		listView.getInputAdapter().notifyDataSetChanged();
	}

	public final void removeItem(int idx) {
		// Removes the item from the adapter's items without notifying; call notifyItemsChanged
		// afterwards to refresh the list.
		listView.getInputAdapter().items.remove(idx);
	}

	public final void notifyAdapterChanged() {
		// Works only when the list adapter is a WrapperAdapter around a DraggableAdapter around a
		// MenuItemAdapter; any other outer adapter is ignored, and a different inner type throws
		// ClassCastException.
		Adapter adp = getListAdapter();
		if (adp != null && adp instanceof WrapperAdapter) {
			((MenuItemAdapter) ((MiDraggableListView.DraggableAdapter) (((WrapperAdapter) adp).getWrappedAdapter())).getWrappedAdapter()).notifyDataSetChanged();
		}
	}

	public final void showProgress() {
		// The layout must contain dialog_progress; each call makes it visible and starts it again.
		final MiCircleView circleView = (MiCircleView) findViewById(R.id.dialog_progress);
		circleView.setVisibility(View.VISIBLE);
		circleView.start();
	}

	/**
	 * No-op base class; subclasses override only the callbacks they need.
	 */
	public static class ItemListener {

		public void onItemClicked(View v, int position) {
		}

		public boolean onItemLongClicked(int position) {
			return false;
		}
	}

	/**
	 * The same listener under the name the browser's dialogs use.
	 */
	public static class ClickListener extends ItemListener {
	}

}
