/*
 * Brings the UI up to date after an operation. It dismisses the progress dialog and refreshes each
 * page grid according to the position code. It then updates the selection, posts event 14 and
 * shows a long toast. Cursor-backed grids and filterable grids are handled differently, and each
 * filterable grid is reloaded at its current offset.
 */
package com.fenbemex;

import android.text.TextUtils;
import android.widget.Toast;

import app.util.AppUtils;
import com.fenbemex.adapter.CursorItemList;
import com.fenbemex.adapter.FilterableItemList;
import com.fenbemex.resources.Storages;
import com.fenbemex.widgets.PageGridView;

import java.util.Set;

final class GridRefreshTask implements Runnable {
    private final OperationProgressHandler host;
    private final int position;
    private final Set selection;
    private final boolean clearOthers;
    private final int index;
    private final boolean flag;
    private final String header;
    private final String title;

    GridRefreshTask(OperationProgressHandler host, int position, Set selection, boolean clearOthers, int index, boolean flag, String header, String title) {
        this.host = host;
        this.position = position;
        this.selection = selection;
        this.clearOthers = clearOthers;
        this.index = index;
        this.flag = flag;
        this.header = header;
        this.title = title;
    }

    @Override
    public final void run() {
        OperationProgressHandler host = this.host;
        int position = this.position;
        Set selection = this.selection;
        boolean clearOthers = this.clearOthers;
        int index = this.index;
        boolean flag = this.flag;
        String header = this.header;
        String title = this.title;
        
            if (host.dialog != null) {
                host.dialog.dismiss();
            }

            PageGridView currentGrid = host.activity.getCurrentGrid();

            if (host.activity.pages != null) {
                for (PageGridView grid : host.activity.pages.getGrids()) {
                    if (grid.getIAdapter() instanceof CursorItemList) {
                        // Cursor-backed grids are refreshed only for position 3.
                        if (position == 3) {
                            host.refreshGrid(grid);
                        }
                    } else if (grid.getIAdapter() instanceof FilterableItemList) {

                        // Needs position 2, clearOthers and a selection. If the grid's current
                        // directory is in the selection, the grid in view is reopened through the
                        // hub. Any other grid is reset, reloaded and flagged needsReload. If the
                        // directory is not in the selection, each selected path is removed from
                        // history.
                        if (selection != null && clearOthers && position == 2) {
                            for (String s : (Set<String>) selection) {
                                if (selection.contains(grid.getIAdapter().currentDir)) {
                                    if (currentGrid.getId() == grid.getId()) {
                                        if (host.activity.navigationHub != null) {
                                            host.activity.navigationHub.openPathInCurrent(null);
                                        }
                                    } else {
                                        grid.getIAdapter().reset(true);
                                        grid.getIAdapter().notifier.reload();
                                        grid.getIAdapter().needsReload = true;
                                    }
                                } else if (host.activity.navigationHub != null) {
                                    host.activity.navigationHub.removeHistoryFrom(s);
                                }
                            }
                        }

                        // For positions 2 and 3, a filter path for which isPathInside holds
                        // against a selected path is replaced by that path. With several matches,
                        // the last one iterated wins.
                        if (selection != null && grid.getIAdapter().filterPath != null && (position == 2 || position == 3)) {
                            for (String s : (Set<String>) selection) {
                                if (Storages.isPathInside(grid.getIAdapter().filterPath, s)) {
                                    grid.getIAdapter().setFilterPath(s);
                                }
                            }
                        }

                        // Back at its offset, with the empty message, and refreshed.
                        new ListRefresher(host.activity, grid, grid.getIAdapter().getOffset()).run();
                    }
                }
            }

            // Skipped for positions 0, 3, 4 and 10. The second argument is true only when position
            // is not 2 and flag and clearOthers are both false. For example, position 1 with both
            // false gives true.
            if (position != 0 && position != 3 && position != 4 && position != 10 && host.activity.navigationHub != null) {
                host.activity.navigationHub.selectionController.updateSelectionAsync(index, position != 2 && !flag && !clearOthers);
            }

            AppImpl.eventBus.postEvent(14);

            // A null or empty header is left out: header Copied with title 3 items gives two
            // lines, and no header gives 3 items alone.
            String feedbackMessage = (!TextUtils.isEmpty(header) ? header + "\n" : "") + title;

            AppUtils.showToast(host.activity, feedbackMessage, Toast.LENGTH_LONG);
        }
}
