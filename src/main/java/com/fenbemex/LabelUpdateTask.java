/*
 * Opens the folder containing a file item in a given grid, through the activity's navigation hub.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

final class LabelUpdateTask implements Runnable {
    private final OperationProgressHandler host;
    private final FileInfo item;
    private final PageGridView grid;

    LabelUpdateTask(OperationProgressHandler host, FileInfo item, PageGridView grid) {
        this.host = host;
        this.item = item;
        this.grid = grid;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        FileInfo item = this.item;
        
            PageGridView grid = this.grid;
            // The parent path is used rather than the item's own path, so the grid lands on the
            // containing folder.
            String parentPath = item.getParentPath();
            
            host.activity.navigationHub.openDirectory(grid, parentPath);
        }
}
