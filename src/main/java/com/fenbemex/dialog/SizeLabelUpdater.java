/*
 * Shows a chosen time value on a search dialog label, storing it as the view's tag and writing it
 * as formatted text.
 */
package com.fenbemex.dialog;

import android.view.View;

import app.util.SettingKeys;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiTextView;

final class SizeLabelUpdater implements SettingKeys.ArgsPredicate {
    private final SearchDialog owner;
    private final View view;

    SizeLabelUpdater(SearchDialog owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final boolean accept(Object[] data) {
        SearchDialog dialog = this.owner;
        View label = this.view;
        // data[0] must be a Long; anything else throws ClassCastException.
        long value = Long.valueOf(((Long) data[0]).longValue());
        // Values up to five hours count as not specified
        if (value <= 18000000L) {
            value = 0L;
        }

        // The tag holds the value after zeroing, so code that reads it sees 0 for any value at or
        // below the cutoff.
        label.setTag(Long.valueOf(value));
        ((MiTextView) label).setText(value <= 0L ? ResourceHelper.getText(R.string.not_specified)
                : dialog.dateFormat.format(Long.valueOf(value)));
        // Returns true in every case.
        return true;
    }
}
