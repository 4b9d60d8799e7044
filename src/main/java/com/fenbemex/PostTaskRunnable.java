/*
 * UI-thread follow-up for SharedPathTask that clears the selection and then takes one of two
 * paths. If the success flag is set, it shows the prepared items; otherwise it opens the originals
 * with an ACTION_VIEW intent. The action, a string resource id or 1, decides whether items are
 * viewed as links. It also decides whether the fallback receives the current grid's item list.
 */
package com.fenbemex;

import android.content.Intent;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.IntentHelper;
import com.fenbemex.test.R;

import app.util.AppUtils;

import java.util.List;
import java.util.Set;

final class PostTaskRunnable implements Runnable {
    private final NavigationHub owner;
    private final boolean success;
    private final int action;
    private final boolean createLink;
    private final Set items;
    private final FileInfo item;
    private final boolean recursive;
    private final boolean silent;
    private final boolean keepOpen;

    PostTaskRunnable(NavigationHub owner, boolean success, int action, boolean createLink, Set items, FileInfo item, boolean recursive, boolean silent, boolean keepOpen) {
        this.owner = owner;
        this.success = success;
        this.action = action;
        this.createLink = createLink;
        this.items = items;
        this.item = item;
        this.recursive = recursive;
        this.silent = silent;
        this.keepOpen = keepOpen;
    }

    @Override
    public final void run() {
        NavigationHub owner = this.owner;
        boolean success = this.success;
        int action = this.action;
        boolean createLink = this.createLink;
        Set items = this.items;
        FileInfo item = this.item;
        boolean recursive = this.recursive;
        boolean silent = this.silent;
        boolean keepOpen = this.keepOpen;
        // The selection is cleared before either branch, so it is gone on the fallback path too.
        owner.clearSelection();
        if (success) {
            // For a public link that was not meant to be created, a done toast is the whole
            // result.
            if (action == R.string.public_link && !createLink) {
                AppUtils.postToast(R.string.done);
            } else {
                boolean asLink;
                // Items are viewed as links only for the public-link action or action 1. For
                // example, action R.string.save_in_temp gives asLink false.
                if (action != R.string.public_link && action != 1) {
                    asLink = false;
                } else {
                    asLink = true;
                }

                owner.viewItems(items, asLink);
            }
        } else {
            List pathList;
            // The temporary-copy action passes no path list, while every other action passes the
            // current grid's adapter items.
            if (action == R.string.save_in_temp) {
                pathList = null;
            } else {
                pathList = owner.activity.getCurrentGrid().getIAdapter().getItems();
            }

            IntentHelper.handleSelection(owner.activity, false, items, item, recursive, silent, Intent.ACTION_VIEW, keepOpen, pathList);
        }
    }
}
