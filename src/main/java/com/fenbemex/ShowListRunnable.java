/*
 * Runnable that, when run, shows the captured list in a list dialog over the owning hub's
 * activity.
 */
package com.fenbemex;

import app.util.AppUtils;

import java.util.List;

final class ShowListRunnable implements Runnable {
    private final NavigationHub owner;
    private final List list;

    ShowListRunnable(NavigationHub owner, List list) {
        this.owner = owner;
        this.list = list;
    }

    @Override
    public final void run() {
        NavigationHub owner = this.owner;
        List list = this.list;
        AppUtils.showListDialog(owner.activity, list);
    }
}
