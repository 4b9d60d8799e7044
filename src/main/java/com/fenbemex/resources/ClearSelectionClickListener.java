/*
 * Clears the browse selection when a view is clicked, then runs the given callback with no
 * arguments so the caller can refresh afterwards.
 */
package com.fenbemex.resources;

import android.view.View;
import android.view.View.OnClickListener;

import app.util.SettingKeys;
import com.fenbemex.activities.BrowseActivity;

import java.util.Set;

public final class ClearSelectionClickListener implements OnClickListener {

    private final BrowseActivity activity;
    private final SettingKeys.ArgsPredicate callback;

    public ClearSelectionClickListener(BrowseActivity activity, SettingKeys.ArgsPredicate callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public final void onClick(View view) {
        SettingKeys.ArgsPredicate callback = this.callback;
        // The selection is reset through a static call before the callback runs, so the callback
        // already sees the cleared state.
        BrowseActivity.setSelection((Set) null);
        callback.accept();
    }

}
