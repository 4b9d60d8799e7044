/*
 * Opens a date-time picker for a date field of the search dialog, starting from the field's stored
 * date or from now, and hands the pick to a SizeLabelUpdater built with the dialog and the clicked
 * field.
 */
package com.fenbemex.dialog;

import app.util.DateTimePicker;

import android.view.View;

import com.fenbemex.test.R;

final class DatePickClickListener implements View.OnClickListener {
    private final SearchDialog searchDialog;

    DatePickClickListener(SearchDialog searchDialog) {
        this.searchDialog = searchDialog;
    }

    @Override
    public final void onClick(View v) {
        SearchDialog dlg = this.searchDialog;
        long defaultDateMillis = 18000000;
        long preDateMillis = ((Long) v.getTag()).longValue();
        // The tag holds the field's date in milliseconds; any value at or below 18000000,
        // including 0 for no date, starts the picker at the current time.
        long dateMillis = preDateMillis <= defaultDateMillis ? System.currentTimeMillis() : preDateMillis;
        DateTimePicker.showDateTimePicker(dlg.activity, R.string.select, dateMillis, new SizeLabelUpdater(dlg, v));
    }
}
