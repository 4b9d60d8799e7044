/*
 * Handles two buttons by view id. The overflow button builds a one-item popup with the settings
 * entry and shows it under the overflow view with the activity's item listener; the toggle button
 * calls the activity's toggle.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.List;

final class LinkOverflowClickListener implements View.OnClickListener {
  private final LordaLorActivity activity;

  LinkOverflowClickListener(LordaLorActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    LordaLorActivity activity = this.activity;
    switch (v.getId()) {
      case R.id.overflow:
        List<ListItem> items = new ArrayList<>();
        items.add(new ListItem(R.string.settings, null, ResourceHelper.getText(R.string.settings)));
        // Only items whose id differs from R.id.menu_settings get "…" appended to their cached
        // label, and the settings item here is built with the string id R.string.settings as its
        // id.
        for (ListItem i : items) {
          if (i.id != R.id.menu_settings) {
            i.cachedLabel = i.getLabel() + "…";
          }
        }
        MenuItemAdapter<ListItem> adapter =
            new MenuItemAdapter<>(activity, items, R.dimen.popup_item_height, 0);
        activity.helper.setAdapter(adapter, 0);
        activity.helper.setOnItemClickListener(activity.itemClickListener);
        activity.helper.show(activity.findViewById(R.id.overflow));
        break;
      case R.id.toggle:
        activity.toggle();
        break;
    }
  }
}
