/*
 * Dismisses the browse dialog and turns the mode and selection into a task code via createTask. It
 * then schedules a load of the dialog's current path and file source on the active page with that
 * code.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.dialog.BrowseDialog;

import java.util.Set;

/**
 * Closes the dialog and starts the task for the chosen mode and selection
 * on the dialog's current path.
 */
final class DismissAndSortClick implements View.OnClickListener {

    private final NavigationHub host;
    private final BrowseDialog dialog;
    private final int mode;
    private final Set selection;

    DismissAndSortClick(NavigationHub host, BrowseDialog dialog, int mode, Set selection) {
        this.host = host;
        this.dialog = dialog;
        this.mode = mode;
        this.selection = selection;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub host = this.host;
        BrowseDialog dialog = this.dialog;
        int mode = this.mode;
        Set selection = this.selection;
        dialog.dismiss();
        // The dialog's currentPath and fileSource are read after dismiss, so they must still be
        // set once the dialog has closed.
        int taskMode = host.createTask(mode, selection);
        host.scheduleLoad(host.activity.getActivePage(), dialog.currentPath, dialog.fileSource, taskMode);
    }
}
