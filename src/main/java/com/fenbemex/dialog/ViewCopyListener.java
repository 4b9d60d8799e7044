/*
 * Long-click handler that cancels a pending toast, copies the row's current text, read at press
 * time rather than at construction, confirms with a toast and returns true to consume the event.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;

import android.view.View;
import android.widget.TextView;

import com.fenbemex.test.R;

final class ViewCopyListener implements View.OnLongClickListener {

    private final InfoDialog infoDialog;
    private final TextView valueView;

    ViewCopyListener(InfoDialog owner, TextView view) {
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
