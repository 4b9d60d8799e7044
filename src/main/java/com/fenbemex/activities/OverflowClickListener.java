/*
 * Routes clicks from the font viewer's header buttons by view id: overflow opens the overflow
 * menu, toggle acts like the back key, and any other id is ignored.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.test.R;

final class OverflowClickListener implements View.OnClickListener {
    private final FontViewerActivity activity;

    OverflowClickListener(FontViewerActivity fontViewerActivity) {
        this.activity = fontViewerActivity;
    }

    @Override
    public final void onClick(View view) {
        int id = view.getId();
        if (id != R.id.overflow) {
            if (id != R.id.toggle) {
                return;
            }
            this.activity.onBackPressed();
            return;
        }
        // The overflow button only calls showOverflowMenu here.
        this.activity.showOverflowMenu();
    }
}
