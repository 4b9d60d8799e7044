package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

/**
 * Update item in grids
 */
final class ItemUpdateTask implements Runnable {
    private final NavigationHub browser;
    private final String path;
    private final FileInfo item;

    ItemUpdateTask(NavigationHub browser, String path, FileInfo item) {
        this.browser = browser;
        this.path = path;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only grids showing the given path are touched, and only where they hold the item.
        for (final PageGridView gridView : browser.activity.pages.getGrids()) {
            if (path.equals(gridView.getIAdapter().path)) {
                int index = gridView.getIAdapter().indexOf(item);
                if (index >= 0) {
                    gridView.getIAdapter().notifier.notifyItemChanged(index);
                }
            }
        }
    }
}
