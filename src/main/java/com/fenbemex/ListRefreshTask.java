/*
 * Runs after a DirectoryLoader finishes and applies its result to the grid. It resets the view,
 * chooses the scroll origin, notifies the adapter, rebinds and applies the view settings. It then
 * clears the refreshing state and shows the empty message when the grid has no items. All state is
 * read from the loader, which must be fully filled before this runs.
 */
package com.fenbemex;

import android.text.TextUtils;

import app.util.AppUtils;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.fileinfo.FileInfo;

final class ListRefreshTask implements Runnable
{
    private final DirectoryLoader task;

    ListRefreshTask(DirectoryLoader workLocal)
    {
        task = workLocal;
    }

    @Override
    public final void run()
    {
        // A loader whose worker was interrupted is stale, so its result is dropped without
        // touching the view.
        if (task.worker.isInterrupted())
        {
            return;
        }

        // True only when the loader's view is the one saveLastPath returns; only that view gets
        // its adapter cleared and reattached here and applyView later.
        boolean resetCursor = (task.view.getId() == task.activity.saveLastPath().getId());
        int col = 0, row = 0;
        task.activity.gridHelper.resetView(task.view, false);

        if (resetCursor)
        {
            task.activity.gridHelper.clearAdapter(task.view.getIAdapter());
            task.activity.gridHelper.attachAdapter(task.view.getIAdapter());
        }

        // A target name wins over any saved position: the origin column becomes that item's span
        // from the adapter, and the row stays 0.
        if (!TextUtils.isEmpty(task.target))
        {
            FileInfo ff = FileInfo.createFromPath(null, task.target, false);
            col = task.view.getIAdapter().getItemSpan(ff);
        }
        else
        {
            // Pending values are used once and zeroed, so a later refresh does not reuse them.
            col = task.view.pendingColumns;
            row = task.view.pendingRows;
            task.view.pendingColumns = 0;
            task.view.pendingRows = 0;

            // With no pending column, the cached position and offset are used; a null position
            // counts as 0.
            if (col <= 0)
            {
                col = task.cached.position != null ? task.cached.position : 0;
                row = task.cached.offset;
            }

            // A column past the item count resets the origin; e.g. with counts 3 and 2, a saved
            // column 7 becomes 0, 0, while column 4 is kept.
            if (col >= task.counts.x + task.counts.y)
            {
                col = 0;
                row = 0;
            }
            col = Math.min(task.counts.x + task.counts.y, col);
        }

        task.view.setGridOrigin(col, row);

        GridBase _adapter = task.view.getIAdapter();

        if (!_adapter.multiSelect)
        {
            _adapter.observer.notifyChanged();
            _adapter.multiSelect = true;
            // Short pause after the first change notification, before binding continues.
            AppUtils.sleep(40L);
        }

        if (resetCursor)
        {
            task.activity.gridHelper.applyView(task.view, task.counts, true);
        }
        task.activity.gridHelper.bindView(task.view);

        if (task.activity.gridHelper.state.pending)
            task.activity.gridHelper.syncAdapter(task.view.getIAdapter());

        task.activity.applyViewSettings(task.view, false);

        task.view.setRefreshing2(false);

        task.view.setShowEmptyMessage((task.view.getCount() == 0));
    }
}
