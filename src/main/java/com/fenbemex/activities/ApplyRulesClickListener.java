/*
 * Saves the current row order of the dialog's list as the menu order for the menu that the request
 * code selects, then tells the preference activity about the change. Each row becomes one string
 * entry, built from its item id and its boolean flag.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import app.util.MenuIds;

import java.util.ArrayList;
import java.util.List;

final class ApplyRulesClickListener implements View.OnClickListener {
	private final PreferenceActivity activity;
	private final ListDialog dialog;
	private final int requestCode;

	ApplyRulesClickListener(PreferenceActivity activity, ListDialog dialog, int requestCode) {
		this.activity = activity;
		this.dialog = dialog;
		this.requestCode = requestCode;
	}

	@Override
	public final void onClick(View view) {
		PreferenceActivity activity = this.activity;
		ListDialog dialog = this.dialog;
		int requestCode = this.requestCode;
		List list = new ArrayList();
		MenuItemAdapter inputAdapter = dialog.listView.getInputAdapter();
		int i = 0;
		// The adapter's rows are copied into a plain list first. The second loop then walks that
		// list by the same index it uses to fill menuOrders.
		for (int i2 = 0; i2 < inputAdapter.getCount(); i2++) {
			list.add(inputAdapter.getItem(i2));
		}
		String[] menuOrders = new String[list.size()];
		while (i < list.size()) {
			ListItem item = (ListItem) list.get(i);
			int itemId = (Integer) item.getData(1);
			boolean booleanValue = (Boolean) item.getData(2);
			// An entry is the item id as text, with "0" put in front when data slot 2 is true. For
			// example, id 12 with true gives "012", and id 12 with false gives "12".
			menuOrders[i] = (booleanValue ? "0" : "") + itemId;
			i++;
		}
		// The array has one entry per adapter row, in adapter order, so an empty adapter saves an
		// empty array.
		AppImpl.settings.setMenuOrders(MenuIds.getMenuRes(requestCode), menuOrders);
		// Request code 3 adds flag 128 to the result; 13 calls reloadSectionList instead.
		if (requestCode == 3) {
			activity.resultFlags |= 128;
			activity.setResult(activity.resultFlags);
		} else if (requestCode == 13) {
			activity.reloadSectionList();
		}
	}
}
