/*
 * Reports a fixed name to a result callback each time the dialog it is attached to is dismissed,
 * however that dismissal happens.
 */
package com.fenbemex;

import android.content.DialogInterface;

import com.fenbemex.resources.TaskTypes;

final class CallbackDismissListener implements DialogInterface.OnDismissListener {
    private final TaskTypes.Callbacks.ResultCallback callback;
    private final String name;

    CallbackDismissListener(TaskTypes.Callbacks.ResultCallback callback, String name) {
        this.callback = callback;
        this.name = name;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        callback.onResult(name);
    }
}
