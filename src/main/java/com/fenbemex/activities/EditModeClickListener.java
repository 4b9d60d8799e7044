/*
 * Shows a popup for choosing the editor's input mode. It lists mode 0 editable, mode 1 no keyboard
 * and mode 2 read only, and gives each the selected icon when it equals editor.inputMode. The
 * no-keyboard entry appears only when MiEditor reports soft input support. Each item carries its
 * mode number as its data, and OptionItemClickListener is installed before the popup is shown.
 */
package com.fenbemex.activities;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditor;

import java.util.ArrayList;
import java.util.List;

final class EditModeClickListener implements View.OnClickListener {
  private final TextEditorActivity activity;
  private final Drawable selectedIcon;
  private final Drawable unselectedIcon;

  EditModeClickListener(
      TextEditorActivity activity, Drawable selectedIcon, Drawable unselectedIcon) {
    this.activity = activity;
    this.selectedIcon = selectedIcon;
    this.unselectedIcon = unselectedIcon;
  }

  @Override
  public final void onClick(View v) {
    TextEditorActivity activity = this.activity;
    Drawable selectedIcon = this.selectedIcon;
    Drawable unselectedIcon = this.unselectedIcon;
    // The same helper also serves the page list with PageItemClickListener, so this click listener
    // is set again on every click.
    activity.helper.setOnItemClickListener(new OptionItemClickListener(activity));
    List<ListItem> items = new ArrayList<>();
    items.add(
        new ListItem(
            0,
            activity.editor.inputMode == 0 ? selectedIcon : unselectedIcon,
            ResourceHelper.getText(R.string.editable),
            new Object[] {0}));
    // Without soft input support the list has only two entries, modes 0 and 2, while their ids and
    // data stay 0 and 2.
    if (MiEditor.isSoftInputSupported()) {
      items.add(
          new ListItem(
              1,
              activity.editor.inputMode == 1 ? selectedIcon : unselectedIcon,
              ResourceHelper.getText(R.string.no_keyboard),
              new Object[] {1}));
    }
    items.add(
        new ListItem(
            2,
            activity.editor.inputMode == 2 ? selectedIcon : unselectedIcon,
            ResourceHelper.getText(R.string.read_only),
            new Object[] {2}));
    MenuItemAdapter<ListItem> adapter =
        new MenuItemAdapter<>(activity, items, R.dimen.popup_item_height, 0);
    activity.helper.setAdapter(adapter, 0);
    activity.helper.show(v);
  }
}
