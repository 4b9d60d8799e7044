package com.fenbemex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import app.util.CommonUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;

import java.util.List;

/**
 * Menu for one saved skin: 0 applies it, 1 copies its value, and 2 deletes it and reopens the skin
 * list.
 */
final class PreferenceActivity$6 extends ListDialog.ItemListener {
    final PreferenceActivity this$0;
    final String val$backup;
    final ListDialog val$dialog;
    final ListItem val$item;
    final ListDialog val$skinDialog;
    final Object val$value;

    PreferenceActivity$6(PreferenceActivity preferenceActivity, ListDialog listDialog, ListDialog listDialog2, String str, Object obj, ListItem listItem) {
        this.this$0 = preferenceActivity;
        this.val$skinDialog = listDialog;
        this.val$dialog = listDialog2;
        this.val$backup = str;
        this.val$value = obj;
        this.val$item = listItem;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        // The small menu always closes first, whichever option is picked.
        this.val$skinDialog.dismiss();
        switch (p) {
            case 0:
                this.val$dialog.dismiss();
                this.this$0.applyClipboardSkins(this.val$backup, this.val$value.toString());
                return;
            case 1:
                PreferenceActivity.copyLabeledText(this.this$0, "" + this.val$value, this.val$item.getLabel());
                return;
            case 2:
                // Commit writes synchronously, so the skin list reopened
                // below no longer holds the deleted entry.
                SharedPreferences.Editor editor = CommonUtils.appContext.getSharedPreferences("Skins", Context.MODE_PRIVATE).edit();
                editor.remove(this.val$backup);
                editor.commit();
                // If the deleted skin was the active custom one, the saved customization is
                // cleared so it does not point at a missing entry.
                if (this.val$backup.equals(AppImpl.settings.getSavedCustomized())) {
                    this.this$0.saveSkin((String) null, (List) null);
                }
                this.val$dialog.dismiss();
                // The list dialog is closed and built again so it reflects the deletion.
                this.this$0.showSkinsDialog();
                return;
            default:
                return;
        }
    }
}
