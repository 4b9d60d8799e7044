/*
 * Formats the input field's text with PreferenceActivity.formatDate and shows the result in the
 * output label.
 */
package com.fenbemex.activities;

import android.widget.EditText;
import android.widget.TextView;

final class UpdateTextTask implements Runnable {
    private final PreferenceActivity$16 owner;
    private final TextView output;
    private final EditText input;

    UpdateTextTask(PreferenceActivity$16 owner, TextView output, EditText input) {
        this.owner = owner;
        this.output = output;
        this.input = input;
    }

    @Override
    public final void run() {
        final PreferenceActivity$16 owner = this.owner;
        final TextView output = this.output;
        final EditText input = this.input;

        // Any Throwable from formatting, for example text formatDate cannot parse, makes the label
        // show the owner's emptyDateText instead.
        try {
            // Concatenating with "" turns the field's Editable into a String.
            output
                    .setText(PreferenceActivity.formatDate(input.getText() + ""));
        } catch (Throwable e) {
            output.setText(owner.emptyDateText);
        }
    }
}
