package com.fenbemex.activities;

import android.content.DialogInterface;

/**
 * Ends the open transaction on dismissal; without a prior commit call the transaction is rolled
 * back.
 */
final class EndTransactionDismissListener implements DialogInterface.OnDismissListener {
    private final SQLiteEditorActivity activity;

    EndTransactionDismissListener(SQLiteEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The import task may have ended it already on its own thread.
        if (activity.database.inTransaction())
            activity.database.endTransaction();
    }
}
