/*
 * Builds and shows a dialog with the result of a transaction. The title is done or error. On
 * failure the body names the failing statement's number and its message, and when commit is set a
 * commit prompt is added. In commit mode OK gets a CommitTransactionListener. Every dialog also
 * gets a dismiss listener that ends the transaction if it is still open.
 */
package com.fenbemex.activities;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class ShowTransactionResultRunnable implements Runnable {
    private final SQLiteEditorActivity activity;
    private final boolean success;
    private final int index;
    private final String message;
    private final boolean commit;

    ShowTransactionResultRunnable(SQLiteEditorActivity activity, boolean success, int index, String message, boolean commit) {
        this.activity = activity;
        this.success = success;
        this.index = index;
        this.message = message;
        this.commit = commit;
    }

    @Override
    public final void run() {
        SQLiteEditorActivity activity = this.activity;
        boolean success = this.success;
        int index = this.index;
        String message = this.message;
        boolean commit = this.commit;
        AlertDialog dialog = new AlertDialog(activity, ResourceHelper.getText(success ? R.string.done : R.string.error),
                new StringBuilder()
                .append(success ? ""
                : ResourceHelper.getString2(R.string.transaction_error_msg, new Object[]{Integer.valueOf(index + 1), message}))
                .append(commit ? "\n" + ResourceHelper.getText(R.string.commit_transaction_msg) : "").toString());
        if (commit) {
            dialog.okListener = new CommitTransactionListener(activity);
        }
        dialog.setOnDismissListener(new EndTransactionDismissListener(activity));
        FormDialog formDialog = dialog.setOkTextRes(R.string.confirm).setCancelVisible(commit);
        // A touch outside the dialog does not close it.
        formDialog.setCanceledOnTouchOutside(false);
        formDialog.setCancelVisible(true).show();
    }
}
