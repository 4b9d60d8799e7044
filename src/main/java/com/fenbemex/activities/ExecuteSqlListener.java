/*
 * Runs the whole text of the SQL input through the activity's executeStatements as a single array
 * element, without splitting it. A null result counts as success: a done toast appears and the
 * current table is reloaded. Any other result is toasted as the error.
 */
package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

import app.util.AppUtils;

final class ExecuteSqlListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;
    private final MiEditText input;

    ExecuteSqlListener(SQLiteEditorActivity activity, MiEditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        String error = activity.executeStatements(new String[]{"" + input.getText()});
        if (error == null) {
            AppUtils.cancelToast();
            AppUtils.showToast(activity, ResourceHelper.getText(R.string.done));
            activity.reloadCurrentTable();
            return;
        }
        AppUtils.cancelToast();
        AppUtils.showToast(activity, error);
    }
}
