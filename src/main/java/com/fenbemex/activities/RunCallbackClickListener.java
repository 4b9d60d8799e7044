/*
 * On click, passes the captured predicate to PreferenceActivity.runCallback; the tapped view is
 * ignored and the predicate's result is not read here.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.SettingKeys;

final class RunCallbackClickListener implements View.OnClickListener {
    private final SettingKeys.ArgsPredicate callback;

    RunCallbackClickListener(SettingKeys.ArgsPredicate callback) {
        this.callback = callback;
    }

    @Override
    public final void onClick(View v) {
        final SettingKeys.ArgsPredicate callback = this.callback;

        PreferenceActivity.runCallback(callback);
    }
}
