package com.fenbemex.resources;

import android.view.View;

import com.fenbemex.dialog.FormDialog;

/**
 * Click listener that hands its dialog to MetadataHelper.copyTextViews; the clicked view itself is
 * not used.
 */
final class HideDialogListener implements View.OnClickListener {
    private final FormDialog dialog;

    HideDialogListener(FormDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MetadataHelper.copyTextViews(dialog);
    }
}
