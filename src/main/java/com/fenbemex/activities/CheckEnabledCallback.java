/*
 * Predicate that ignores its arguments and returns whatever PreferenceActivity.copyTextToClipboard
 * gives for the key fixed at construction.
 */
package com.fenbemex.activities;

import app.util.SettingKeys;

final class CheckEnabledCallback implements SettingKeys.ArgsPredicate {
    private final String key;

    CheckEnabledCallback(String key) {
        this.key = key;
    }

    @Override
    public final boolean accept(Object[] args) {
        final String key = this.key;

        return PreferenceActivity.copyTextToClipboard(key);
    }
}
