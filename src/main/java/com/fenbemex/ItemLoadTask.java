/*
 * Resolves an item to open against the directory a grid is showing, then passes it to
 * NavigationHub.finishOpen with the view, dialog, hub and grid it was given. All inputs are
 * captured at construction, and the grid's path is read only when run executes, so a grid that
 * changed directory in between resolves against its new path.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

/**
 * Task for loading item to open
 */
final class ItemLoadTask implements Runnable {
    private final NavigationHub browser;
    private final PageGridView grid;
    private final String path;
    private final String param;
    private final View view;
    private final FormDialog dialog;

    ItemLoadTask(NavigationHub browser, PageGridView grid, String path, String param, View view, FormDialog dialog) {
        this.browser = browser;
        this.grid = grid;
        this.path = path;
        this.param = param;
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Resolve the item relative to the grid's path
        FileInfo target = AppImpl.fileManager.resolveItem(grid.getIAdapter().path, path, param);
        // Continue opening
        NavigationHub.finishOpen(browser.activity, view, target, dialog, browser, grid, null);
    }
}
