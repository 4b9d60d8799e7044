/*
 * On click, calls PreferenceActivity.exportSettings with the captured activity and the fixed
 * second argument 2; the tapped view is not used.
 */
package com.fenbemex.activities;

import android.view.View;

final class ChangeModeListener implements View.OnClickListener {
    private final PreferenceActivity activity;

    ChangeModeListener(PreferenceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        PreferenceActivity.exportSettings(activity, 2);
    }
}
