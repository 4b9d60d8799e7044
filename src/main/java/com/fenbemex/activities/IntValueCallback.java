/*
 * Predicate that stores a picked color for one theme key and repaints the tag icon of the value
 * label with it; it always returns true.
 */
package com.fenbemex.activities;

import android.widget.TextView;

import com.fenbemex.resources.Theme;

import app.util.AppUtils;
import app.util.SettingKeys;

final class IntValueCallback implements SettingKeys.ArgsPredicate {
    private final PreferenceActivity activity;
    private final String key;
    private final TextView valueLabel;

    IntValueCallback(PreferenceActivity activity, String key, TextView valueLabel) {
        this.activity = activity;
        this.key = key;
        this.valueLabel = valueLabel;
    }

    @Override
    public final boolean accept(Object[] args) {
        final PreferenceActivity activity = this.activity;
        final String key = this.key;
        final TextView valueLabel = this.valueLabel;
        // args[0] must be a boxed Integer; a null or any other type makes the cast throw before
        // anything is stored.
        int col = (int) args[0];

        // The stored text comes from AppUtils.formatColor with both flags true, and the icon gets
        // the raw int, so both are derived from the same value.
        activity.skinColors.set(Theme.indexOfKey(key), AppUtils.formatColor(col, true, true));
        PreferenceActivity.applyTagIcon(valueLabel, col);
        return true;
    }
}
