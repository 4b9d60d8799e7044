/*
 * Runs when a dialog closes. It finishes the activity through IntentHelper.finishIfFileManager
 * only if the shared flag is still true, so a click handler that clears the flag beforehand keeps
 * the activity open.
 */
package com.fenbemex.resources;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

final class DismissCallback implements DialogInterface.OnDismissListener {
    private final AtomicBoolean dismissed;
    private final Activity activity;
    private final boolean finish;

    DismissCallback(AtomicBoolean dismissed, Activity activity, boolean finish) {
        super();
        this.dismissed = dismissed;
        this.activity = activity;
        this.finish = finish;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if(this.dismissed.get()) {
            IntentHelper.finishIfFileManager(this.activity, this.finish);
        }
    }
}
