/*
 * One shared, stateless instance forwards every click to the activity's static
 * onExecuteSqlDialogClick; the private constructor prevents others.
 */
package com.fenbemex.activities;

import android.view.View;

final class ExecuteSqlDialogListener implements View.OnClickListener {
    static final View.OnClickListener INSTANCE = new ExecuteSqlDialogListener();

    private ExecuteSqlDialogListener() {}

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity.onExecuteSqlDialogClick();
    }
}
