/*
 * Ends the reader activity when the password prompt's cancel view is clicked, leaving the book
 * unopened.
 */
package com.fenbemex.activities;

import android.view.View;

final class PasswordCancelListener implements View.OnClickListener {
    private final EBookReaderActivity activity;

    PasswordCancelListener(EBookReaderActivity eBookReaderActivity) {
        this.activity = eBookReaderActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.finish();
    }
}
