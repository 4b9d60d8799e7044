/*
 * Adapts an intent launch to an argument predicate: accept ignores its arguments and returns
 * whatever PackageHelper.startActivitySafely reports for the stored activity and intent.
 */
package com.fenbemex.resources;

import android.app.Activity;
import android.content.Intent;

import app.util.SettingKeys.ArgsPredicate;

final class OpenIntentAction implements ArgsPredicate {
    private final Activity activity;
    private final Intent intent;

    OpenIntentAction(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final boolean accept(final Object[] array) {
        return PackageHelper.startActivitySafely(this.activity, this.intent);
    }
}
