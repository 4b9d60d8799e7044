/*
 * Closes the e-book reader by calling finish on the activity passed at construction whenever the
 * view is clicked.
 */
package com.fenbemex.activities;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
    private final EBookReaderActivity activity;

    CloseClickListener(EBookReaderActivity eBookReaderActivity) {
        this.activity = eBookReaderActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
