/*
 * After an operation on a storage, reloads every active grid whose path lies under the same
 * storage root as the given grid. It then clears a server profile's label when the service lacks
 * search, shows a done toast and drops the resolver cache for the grid's path.
 */
package com.fenbemex;

import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import app.util.AppUtils;

/**
 * Refresh view after operation
 */
final class RefreshAfterOpTask implements Runnable {
    private final NavigationHub browser;
    private final PageGridView grid;
    private final CloudService adapterState;

    RefreshAfterOpTask(NavigationHub browser, PageGridView grid, CloudService adapterState) {
        this.browser = browser;
        this.grid = grid;
        this.adapterState = adapterState;
    }

    @Override
    public final void run() {
        String rootUri = Storages.toRootUri(grid.getIAdapter().path);
        for (PageGridView gridView : browser.activity.pages.getGrids()) {
            // Grids with no adapter, or suspended ones, are skipped. The root comes from the
            // triggering grid, so other folders on the same storage refresh too.
            if (gridView.getIAdapter() != null && !gridView.getIAdapter().suspended &&
                Storages.isPathInside(gridView.getIAdapter().path, rootUri)) {
                gridView.reloadItems();
                browser.refreshGrid(gridView, true);
            }
        }
        
        if (!adapterState.supportsSearch()) {
            UriRecord sp = AppImpl.serverProfiles.getProfile(rootUri, 14);
            if (sp != null) {
                sp.setKindLabel("", "");
                AppImpl.serverProfiles.saveProfile(sp, true);
            }
        }
        AppUtils.postToast(R.string.done);
        ArchiveResolver.removeCache(grid.getIAdapter().path);
    }
}
