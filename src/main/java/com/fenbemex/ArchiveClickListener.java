package com.fenbemex;

import android.view.View;

import com.fenbemex.dialog.BrowseDialog;

/**
 * Creates a folder in the dialog's current path and reloads the dialog afterwards.
 */
final class ArchiveClickListener implements View.OnClickListener {
    private final BrowseDialog dialog;
    private final NavigationHub host;

    ArchiveClickListener(NavigationHub host, BrowseDialog dialog) {
        this.host = host;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub core = host;
        BrowseDialog data = dialog;
        // The callback re-navigates the dialog so the new folder shows up.
        core.createFolder(null, data.currentPath, new ArchiveCallback(data));
    }
}
