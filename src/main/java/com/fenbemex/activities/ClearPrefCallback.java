/*
 * Predicate that clears the skin color stored for one theme key and refreshes the tag icon of the
 * value label; it ignores its arguments and always returns true.
 */
package com.fenbemex.activities;

import android.widget.TextView;

import com.fenbemex.resources.Theme;

import app.util.SettingKeys;

final class ClearPrefCallback implements SettingKeys.ArgsPredicate {
    private final PreferenceActivity activity;
    private final String key;
    private final TextView valueLabel;

    ClearPrefCallback(PreferenceActivity activity, String key, TextView valueLabel) {
        this.activity = activity;
        this.key = key;
        this.valueLabel = valueLabel;
    }

    @Override
    public final boolean accept(Object[] args) {

        final PreferenceActivity activity = this.activity;
        final String key = this.key;
        final TextView valueLabel = this.valueLabel;

        // The entry at the key's Theme index is overwritten with an empty string, and the icon is
        // then drawn from Theme.parseColor(key, null) rather than from that cleared entry.
        activity.skinColors.set(Theme.indexOfKey(key), "");
        PreferenceActivity.applyTagIcon(valueLabel, Theme.parseColor(key, null));

        return true;
    }
}
