/*
 * Runs a find-in-page search with the find box's text when Enter is pressed down and the box is
 * not empty, hiding the keyboard first.
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import app.util.AndroidVersion;
import app.util.AppUtils;

final class EnterKeyListener implements View.OnKeyListener {
    private final ContentViewerActivity activity;

    EnterKeyListener(ContentViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        final ContentViewerActivity self = activity;
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER
                && !TextUtils.isEmpty(self.findBox.getText())) {
            AppUtils.hideKeyboard(self);
            // The box is disabled around the search call and re-enabled only on SDK 16 or newer,
            // so on older versions it stays disabled after this handler.
            self.findBox.setEnabled(false);
            self.webView.findText(self.findBox.getText().toString());

            if (AndroidVersion.atLeastSdk16()) {
                self.findBox.setEnabled(true);
            }
        }
        // Returning false leaves the key event unconsumed, so the Enter key still reaches the
        // view's normal handling.
        return false;
    }
}
