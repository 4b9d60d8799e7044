/*
 * Binds a color palette, a close flag, a result callback, an alert dialog and an activity at
 * construction, then passes all five to PreferenceActivity.applyColorPicker when the view is
 * tapped.
 */
package com.fenbemex.activities;

import android.app.Activity;
import android.view.View;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.widgets.ColorPaletteView;

import app.util.SettingKeys;

final class ForwardClickListener implements View.OnClickListener {
    private final ColorPaletteView dialog;
    /**
     * Passed unchanged as the second argument of applyColorPicker; this class never reads it
     * otherwise.
     */
    private final boolean closeOnSuccess;
    private final SettingKeys.ArgsPredicate callback;
    private final AlertDialog alertDialog;
    private final Activity activity;

    ForwardClickListener(ColorPaletteView dialog,
                         boolean closeOnSuccess,
                         SettingKeys.ArgsPredicate callback,
                         AlertDialog alertDialog,
                         Activity activity) {
        this.dialog = dialog;
        this.closeOnSuccess = closeOnSuccess;
        this.callback = callback;
        this.alertDialog = alertDialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final ColorPaletteView dialog = this.dialog;
        final boolean closeOnSuccess = this.closeOnSuccess;
        final SettingKeys.ArgsPredicate callback = this.callback;
        final AlertDialog alertDialog = this.alertDialog;
        final Activity activity = this.activity;

        // Every field is final and set only in the constructor, so the call receives exactly the
        // values the listener was built with.
        PreferenceActivity.applyColorPicker(dialog, closeOnSuccess, callback, alertDialog, activity);
    }
}
