/*
 * Stateless dismiss listener, shared as one instance, that interrupts every thread in the
 * HashDialog hash thread group.
 */
package com.fenbemex.dialog;

import android.content.DialogInterface;

final class DismissHandler implements DialogInterface.OnDismissListener {

    final static DialogInterface.OnDismissListener INSTANCE = new DismissHandler();

    private DismissHandler() {
        // NOOP
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        HashDialog.interruptAll();
    }
}
