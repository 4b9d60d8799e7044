package com.fenbemex.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.IntentUtils;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.resources.AppSettings;

/**
 * Where a new skin comes from: 0 the skins page on the web, 1 a new skin from the default values,
 * 2 a skin copied to the clipboard. The last two open the skin editor in place of the skins list.
 */
final class PreferenceActivity$7 extends ListDialog.ItemListener {
    final PreferenceActivity this$0;
    final ListDialog val$dialog;
    final ListDialog val$chooseDialog;

    PreferenceActivity$7(PreferenceActivity preferenceActivity, ListDialog listDialog, ListDialog listDialog2) {
        this.this$0 = preferenceActivity;
        this.val$dialog = listDialog;
        this.val$chooseDialog = listDialog2;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        this.val$chooseDialog.dismiss();
        switch (p) {
            case 0:
                // The page lies on the download server that the settings name.
                IntentUtils.startActivitySafely(this.this$0, new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceActivity.serverUrl("skins/"))));
                return;
            case 1:
                this.val$dialog.dismiss();
                this.this$0.skinColors = AppSettings.defaultSkinList();
                this.this$0.showSkinEditor(null);
                return;
            case 2:
                this.val$dialog.dismiss();
                CharSequence text = IntentUtils.getClipboardText(false);
                this.this$0.applyClipboardSkins(null, text == null ? null : text.toString());
                return;
            default:
                return;
        }
    }
}
