package com.fenbemex;

import android.text.TextUtils;

import app.util.SettingKeys;

import com.fenbemex.dialog.BrowseDialog;

/**
 * Navigates the dialog to its current path again, if it has one.
 */
final class ArchiveCallback implements SettingKeys.ArgsPredicate {
    private final BrowseDialog data;

    ArchiveCallback(BrowseDialog data) {
        this.data = data;
    }

    @Override
    public final boolean accept(Object[] result) {
        BrowseDialog browseDialog = data;
        // A null or empty path skips navigation but still reports success.
        if (!TextUtils.isEmpty(browseDialog.currentPath)) {
            browseDialog.navigateTo(browseDialog.currentPath);
        }
        return true;
    }
}
