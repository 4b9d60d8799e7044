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
    final PreferenceActivity owner;
    final ListDialog dialog;
    final ListDialog chooseDialog;

    PreferenceActivity$7(PreferenceActivity owner, ListDialog dialog, ListDialog chooseDialog) {
        this.owner = owner;
        this.dialog = dialog;
        this.chooseDialog = chooseDialog;
    }

    @Override
    public final void onItemClicked(View v, int p) {
        this.chooseDialog.dismiss();
        switch (p) {
            case 0:
                // The page lies on the download server that the settings name.
                IntentUtils.startActivitySafely(this.owner, new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceActivity.serverUrl("skins/"))));
                return;
            case 1:
                this.dialog.dismiss();
                this.owner.skinColors = AppSettings.defaultSkinList();
                this.owner.showSkinEditor(null);
                return;
            case 2:
                this.dialog.dismiss();
                CharSequence text = IntentUtils.getClipboardText(false);
                this.owner.applyClipboardSkins(null, text == null ? null : text.toString());
                return;
            default:
                return;
        }
    }
}
