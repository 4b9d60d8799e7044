/*
 * Opens a chooser with three actions for one row of a list dialog, where the clicked view's tag
 * picks the row. The row's key from data slot 0, the value stored under that key, both dialogs and
 * the row itself go to PreferenceActivity$6, which carries out the chosen action.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.List;
import java.util.Map;

final class ItemMenuClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final List items;
	private final Map lookup;
	private final ListDialog dialog;

	ItemMenuClickListener(PreferenceActivity activity, List items, Map lookup, ListDialog dialog) {
		this.activity = activity;
		this.items = items;
		this.lookup = lookup;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		List items = this.items;
		Map lookup = this.lookup;
		ListDialog dialog = this.dialog;
		// The tag holds the row index as text. A non-numeric tag throws NumberFormatException, and
		// an index outside the list throws from List.get.
		int parseInt = Integer.parseInt(view.getTag().toString());
		ListItem item = (ListItem) items.get(parseInt);
		String key = (String) ((ListItem) items.get(parseInt)).getData(0);
		// value is null when the map holds no entry for the key; it is passed on as it is.
		Object value = lookup.get(key);
		ListDialog menuDialog = new ListDialog(activity, ResourceHelper.getText(R.string.choose), null);
		// The order edit, export, remove sets the indexes PreferenceActivity$6 receives.
		menuDialog.setArrayItems(new String[]{ResourceHelper.getText(R.string.edit), ResourceHelper.getText(R.string.export), ResourceHelper.getText(R.string.remove)},
				new PreferenceActivity$6(activity, menuDialog, dialog, key, value, item)).setOkVisible(false).setCancelVisible(false);
		// OK and Cancel are hidden, so the three action rows are the only buttons the chooser
		// offers.
		menuDialog.showForced();
	}
}
