/*
 * When a dialog is dismissed, saves the captured ColorPaletteView through
 * PreferenceActivity.saveColorPalette; the DialogInterface passed in is not used.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

import com.fenbemex.widgets.ColorPaletteView;

final class DismissRefreshListener implements DialogInterface.OnDismissListener {
    private final ColorPaletteView dialog;

    DismissRefreshListener(ColorPaletteView dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        PreferenceActivity.saveColorPalette(this.dialog);
    }
}
