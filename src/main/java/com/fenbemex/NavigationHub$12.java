package com.fenbemex;

import com.fenbemex.widgets.MiDrawer;

/**
 * Keeps touch handling in step with the navigation drawer. With a fixed drawer, opening or closing
 * only clears the hub's selection. Otherwise, while the drawer moves or stays open, the active
 * grid intercepts touches, the touch lock is on and the navigator is inactive; closing undoes all
 * three.
 */
final class NavigationHub$12 implements MiDrawer.DrawerListener {
    final NavigationHub hub;

    NavigationHub$12(NavigationHub hub) {
        this.hub = hub;
    }

    @Override
    public void onDrawerStart() {
        // Any drawer movement cancels a pending exit.
        this.hub.exitPending = false;
        if (!AppImpl.settings.getFixedDrawer()) {
            this.hub.activity.getActiveGrid().interceptTouches = true;
            this.hub.activity.touchLock.enabled = true;
        }
    }

    @Override
    public void onDrawerOpened() {
        this.hub.bookmarkList.requestFocus();
        if (AppImpl.settings.getFixedDrawer()) {
            this.hub.clearSelection();
            return;
        }
        this.hub.navigator.setActive(false);
        this.hub.activity.getActiveGrid().interceptTouches = true;
        this.hub.activity.touchLock.enabled = true;
        // Bookmarks are reloaded on open only in drawer mode 1 and only when the recent list is
        // marked dirty.
        if (AppImpl.settings.getDrawerMode() == 1 && this.hub.recentDirty) {
            this.hub.reloadBookmarks(this.hub.bookmarkList);
        }
    }

    @Override
    public void onDrawerClosed() {
        if (AppImpl.settings.getFixedDrawer()) {
            this.hub.clearSelection();
            return;
        }
        this.hub.activity.getActiveGrid().interceptTouches = false;
        this.hub.activity.touchLock.enabled = false;
        this.hub.navigator.setActive(true);
    }
}
