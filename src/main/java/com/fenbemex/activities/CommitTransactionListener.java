package com.fenbemex.activities;

import android.view.View;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

/**
 * Marks the open transaction successful and ends it, closing the CSV parser either way.
 */
final class CommitTransactionListener implements View.OnClickListener {
    private final SQLiteEditorActivity activity;

    CommitTransactionListener(SQLiteEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        SQLiteEditorActivity activity = this.activity;
        try {
            activity.database.setTransactionSuccessful();
        } catch (Throwable e) {
            DebugLog.logErrorTag("SQLiteEditorActivity", PathUtils.describeError(e));
        } finally {
            CommonUtils.closeQuietly(activity.csvParser);
            // Runs even after a failure; the dialog's dismiss listener also ends the transaction, so
            // only a transaction still open on this thread is ended.
            if (activity.database.inTransaction())
                activity.database.endTransaction();
        }
    }
}
