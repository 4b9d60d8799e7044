package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

/**
 * Posted when the folder a grid shows was removed: the grid lets it go, as releaseGrid does,
 * unless it has moved on meanwhile.
 */
final class ItemRefreshTask implements Runnable {
    private final OperationProgressHandler host;
    private final FileInfo item;
    private final PageGridView view;

    ItemRefreshTask(OperationProgressHandler host, FileInfo item, PageGridView view) {
        this.host = host;
        this.item = item;
        this.view = view;
    }

    @Override
    public final void run() {
        if (host.activity != null && item.path.equals(view.getIAdapter().path)) {
            host.releaseGrid(view);
        }
    }
}
