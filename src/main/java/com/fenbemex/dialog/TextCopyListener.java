/*
 * Long-click handler that cancels any toast already showing, copies the text the row holds at the
 * moment of the press, shows a copied toast and consumes the long click.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;

import android.view.View;
import android.widget.TextView;

import com.fenbemex.test.R;

final class TextCopyListener implements View.OnLongClickListener {

    private final InfoDialog infoDialog;
    private final TextView valueView;

    TextCopyListener(InfoDialog owner, TextView view) {
        infoDialog = owner;
        valueView = view;
    }

    @Override
    public final boolean onLongClick(View v) {
        InfoDialog owner = infoDialog;
        TextView view = valueView;

        AppUtils.cancelToast();
        AppUtils.copyToClipboard(view.getText());
        AppUtils.showToast(owner.activity, R.string.text_copied, 0, true);
        return true;
    }
}
