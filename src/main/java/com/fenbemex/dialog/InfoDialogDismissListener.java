/*
 * On dismissal of an InfoDialog, interrupts its size and list threads; each is skipped if null or
 * already interrupted, so a second dismissal does nothing more.
 */
package com.fenbemex.dialog;

import android.content.DialogInterface;

final class InfoDialogDismissListener implements DialogInterface.OnDismissListener {

    private final InfoDialog infoDialog;

    InfoDialogDismissListener(InfoDialog owner) {
        infoDialog = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        InfoDialog owner = infoDialog;

        if (owner.sizeThread != null && !owner.sizeThread.isInterrupted()) {
            owner.sizeThread.interrupt();
        }
        if (owner.listThread != null && !owner.listThread.isInterrupted()) {
            owner.listThread.interrupt();
        }
    }
}
