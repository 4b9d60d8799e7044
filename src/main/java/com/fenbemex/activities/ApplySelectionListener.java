/*
 * Click handler that passes the selection set and activity it captured to
 * PreferenceActivity.downloadUpdates when the view is tapped.
 */
package com.fenbemex.activities;

import android.app.Activity;
import android.view.View;

import java.util.Set;

final class ApplySelectionListener implements View.OnClickListener {
    private final Set selection;
    private final Activity activity;

    ApplySelectionListener(Set selection, Activity activity) {
        this.selection = selection;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Set selection = this.selection;
        final Activity activity = this.activity;

        // The constructor keeps the set reference rather than a copy, so entries added to the set
        // before the tap are included.
        PreferenceActivity.downloadUpdates(selection, activity);
    }
}
