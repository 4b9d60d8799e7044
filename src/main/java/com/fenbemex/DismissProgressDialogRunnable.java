/*
 * Closes the shared progress dialog and clears its reference, so the next showProgressDialog
 * passes its already-shown check; a second run does nothing.
 */
package com.fenbemex;

final class DismissProgressDialogRunnable implements Runnable {
    static final Runnable INSTANCE = new DismissProgressDialogRunnable();

    private DismissProgressDialogRunnable() {
    }

    @Override
    public final void run() {
        if (ProgressDialogHelper.progressDialog != null) {
            ProgressDialogHelper.progressDialog.dismiss();
            ProgressDialogHelper.progressDialog = null;
        }
    }
}
