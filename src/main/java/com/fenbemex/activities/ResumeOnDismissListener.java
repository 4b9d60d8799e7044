/*
 * Shared stateless dismiss handler, held in instance, that calls
 * PreferenceActivity.resetUpdateFlag whenever a dialog it is attached to closes.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

final class ResumeOnDismissListener implements DialogInterface.OnDismissListener {
    static final DialogInterface.OnDismissListener instance = new ResumeOnDismissListener();

    private ResumeOnDismissListener() {
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        PreferenceActivity.resetUpdateFlag();
    }
}
