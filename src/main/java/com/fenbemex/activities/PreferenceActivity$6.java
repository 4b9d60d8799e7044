/*
 * Handles the action menu for one saved skin. Position 0 applies the skin, 1 copies its value with
 * the row label, and 2 deletes it from the "Skins" preferences. The menu is always closed first.
 * Applying and deleting also close the skin list dialog, and deleting reopens a fresh one.
 */
package com.fenbemex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.util.CommonUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import java.util.List;

final class PreferenceActivity$6 extends ListDialog.ItemListener {
    final PreferenceActivity owner;
    final String backup;
    final ListDialog dialog;
    final ListItem item;
    final ListDialog skinDialog;
    final Object value;

    PreferenceActivity$6(PreferenceActivity owner, ListDialog skinDialog, ListDialog dialog, String backup, Object value, ListItem item) {
        this.owner = owner;
        this.skinDialog = skinDialog;
        this.dialog = dialog;
        this.backup = backup;
        this.value = value;
        this.item = item;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        this.skinDialog.dismiss();
        switch (p) {
            case 0:
                this.dialog.dismiss();
                // toString here throws on a null value, while the copy branch's string
                // concatenation turns null into the text "null".
                this.owner.applyClipboardSkins(this.backup, this.value.toString());
                return;
            case 1:
                PreferenceActivity.copyLabeledText(this.owner, "" + this.value, this.item.getLabel());
                return;
            case 2:
                // Commit writes synchronously, so the skin list reopened
                // below no longer holds the deleted entry.
                SharedPreferences.Editor editor = CommonUtils.appContext.getSharedPreferences("Skins", Context.MODE_PRIVATE).edit();
                editor.remove(this.backup);
                editor.commit();
                // The current skin is cleared through saveSkin only when the deleted entry is the
                // one saved as customized.
                if (this.backup.equals(AppImpl.settings.getSavedCustomized())) {
                    this.owner.saveSkin((String) null, (List) null);
                }
                this.dialog.dismiss();
                // The parent list is dismissed before it is rebuilt, so the deleted skin is gone
                // from the new list.
                this.owner.showSkinsDialog();
                return;
            default:
                return;
        }
    }
}
