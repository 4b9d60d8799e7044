/*
 * Refreshes the path display for one grid after navigation. It is built with the target path and
 * grid and run later. It retitles the current tab with the last path segment when tabs are shown.
 * When the button bar is collapsed, it refreshes the find text. Otherwise it redraws the path bar
 * and may reset the grid adapter's filter path.
 */
package com.fenbemex;

import android.text.TextUtils;

import app.util.PathUtils;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.resources.Storages;
import com.fenbemex.widgets.PageGridView;
import com.fenbemex.widgets.TabView;

final class BrowsePathRunnable implements Runnable
{
    private final String path;
    private final PageGridView grid;
    private final ButtonsManager buttons;

    BrowsePathRunnable(final ButtonsManager buttons, final String path, final PageGridView grid) {
        this.buttons = buttons;
        this.path = path;
        this.grid = grid;
    }

    @Override
    public final void run() {
        final ButtonsManager manager = this.buttons;
        final String path = this.path;
        final PageGridView grid = this.grid;
        final String pathTitle = NavigationHub.getPathTitle(path, true);
        final String fileName = PathUtils.getFileName(pathTitle);
        // The tab always gets only the file-name part, whatever the only-folder-name setting says.
        if (AppImpl.settings.showTabs()) {
            final BrowseActivity activity = manager.owner.activity;
            if (activity.tabBar != null) {
                final TabView currentTab = activity.tabBar.getCurrentTab();
                if (currentTab != null) {
                    currentTab.setTitle(fileName);
                }
            }
        }
        // In collapsed mode only the find text is refreshed, and the filter path is left as it is.
        if (manager.collapsed) {
            manager.updateFindText(grid.getIAdapter());
        } else {
            String s = pathTitle;
            // With only-folder-name on, the path bar shows the last segment, and the full path
            // still goes along as the second argument.
            if (AppImpl.settings.getOnlyFolderName()) {
                s = fileName;
            }
            manager.updatePathDrawables(s, path);
            // The filter is reset when it is empty, when the new path is not inside it, or when
            // the two are not in the same storage location. It is kept only when all three checks
            // pass.
            if (TextUtils.isEmpty(grid.getIAdapter().filterPath) || !Storages.isPathInside(grid.getIAdapter().filterPath, path) || !Storages.isSameLocation(grid.getIAdapter().filterPath, path)) {
                grid.getIAdapter().setFilterPath(path);
            }
        }
    }
}
