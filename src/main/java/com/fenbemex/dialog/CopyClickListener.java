/*
 * Click handler that copies one fixed hash string, captured when HashDisplayTask filled the row,
 * to the clipboard and shows a copied toast.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;

import android.view.View;

import com.fenbemex.test.R;

final class CopyClickListener implements View.OnClickListener {

    private final HashDialog hashDialog;
    private final String text;

    CopyClickListener(HashDialog dialog, String value) {
        hashDialog = dialog;
        text = value;
    }

    @Override
    public final void onClick(View v) {
        HashDialog dialog = hashDialog;
        String value = text;

        AppUtils.copyToClipboard(value);
        AppUtils.showToast(dialog.activity, R.string.text_copied, 0, true);
    }
}
