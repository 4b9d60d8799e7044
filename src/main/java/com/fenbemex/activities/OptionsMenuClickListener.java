/*
 * Builds and shows the code editor's options popup each time its anchor view is clicked. Each
 * entry is a ListItem whose icon is the checked or unchecked drawable, chosen from the current
 * editor properties or activity flags. The menu therefore reflects the state at the moment it
 * opens. Item clicks go to an EditorListItemClickListener that is installed before the adapter is
 * set.
 */
package com.fenbemex.activities;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.AndroidVersion;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.List;

final class OptionsMenuClickListener implements View.OnClickListener {
    private final CodeEditorActivity editor;
    private final Drawable checkedDrawable;
    private final Drawable uncheckedDrawable;

    OptionsMenuClickListener(CodeEditorActivity editor, Drawable checked, Drawable unchecked) {
        this.editor = editor;
        this.checkedDrawable = checked;
        this.uncheckedDrawable = unchecked;
    }

    @Override
    public final void onClick(View v) {
        CodeEditorActivity self = editor;
        final Drawable cb = checkedDrawable, unchecked = uncheckedDrawable;

        // A new listener bound to the same activity is attached each time the menu opens.
        self.helper.setOnItemClickListener(new EditorListItemClickListener(self));

        final List<ListItem> items = new ArrayList<ListItem>();
        // Read-only is checked when the editor is not editable, the inverse of the stored flag.
        items.add(new ListItem(0, !self.editView.props.editable ? cb : unchecked, ResourceHelper.getText(R.string.read_only)));
        items.add(new ListItem(1, self.editView.props.wrap ? cb : unchecked, ResourceHelper.getText(R.string.line_wrap)));
        items.add(new ListItem(2, self.editView.props.autoIndent ? cb : unchecked, ResourceHelper.getText(R.string.auto_indent)));
        items.add(new ListItem(3, self.editView.props.showLineNumbers ? cb : unchecked, ResourceHelper.getText(R.string.line_numbers)));
        items.add(new ListItem(4, self.keyBarVisible ? cb : unchecked, ResourceHelper.getText(R.string.key_bar)));
        items.add(new ListItem(5, self.fullscreen ? cb : unchecked, ResourceHelper.getText(R.string.fullscreen)));
        // The ids are not list positions: auto-complete has id 7 but comes before id 6. Id 6 is
        // added only on SDK 21 or newer, so positions change with the version while the ids stay
        // the same.
        items.add(new ListItem(7, self.editView.props.autoComplete ? cb : unchecked, ResourceHelper.getText(R.string.auto_complete)));
        if (AndroidVersion.atLeastSdk21()) {
            items.add(new ListItem(6, self.hardwareKeyboard ? cb : unchecked, ResourceHelper.getText(R.string.no_keyboard)));
        }
        final MenuItemAdapter adapter = new MenuItemAdapter<ListItem>(self, items, R.dimen.popup_item_height, 0);
        self.helper.setAdapter(adapter, 0);
        self.helper.show(v);
    }
}
