/*
 * Task that calls AppUtils.updateKeyboard with the flag true for the archive dialog's name field,
 * using the application context.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;

import com.fenbemex.AppImpl;

final class ToastRunnable implements Runnable {
    private final ArchiveDialog dialog;

    ToastRunnable(ArchiveDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        ArchiveDialog archiveDialog = this.dialog;
        AppUtils.updateKeyboard(AppImpl.getContext(), archiveDialog.nameField, true);
    }
}
