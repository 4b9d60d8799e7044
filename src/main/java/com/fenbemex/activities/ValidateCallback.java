/*
 * Predicate that ignores its arguments and returns the result of PreferenceActivity.installAddon
 * for the key fixed at construction.
 */
package com.fenbemex.activities;

import app.util.SettingKeys;

final class ValidateCallback implements SettingKeys.ArgsPredicate {
    private final String key;

    ValidateCallback(String key) {
        this.key = key;
    }

    @Override
    public final boolean accept(Object[] args) {
        final String key = this.key;

        return PreferenceActivity.installAddon(key);
    }
}
