/*
 * Ends the explore activity whenever the dialog it listens to is dismissed, whether by a button, a
 * cancel or code.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

final class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    private final ExploreActivity activity;

    FinishOnDismissListener(ExploreActivity exploreActivity) {
        this.activity = exploreActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.finish();
    }
}
