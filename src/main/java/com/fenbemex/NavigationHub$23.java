package com.fenbemex;

import android.text.TextUtils;
import android.view.View;

import app.util.AppUtils;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.thumbcache.ThumbnailLoader;
import com.fenbemex.widgets.PageGridView;

import java.util.ArrayList;

/**
 * Starts thumbnail removal from a two-choice menu and, when the removal reports no error, re-opens
 * the view's current location; an error text is shown as a toast instead.
 */
final class NavigationHub$23 extends ListDialog.ClickListener {
    final NavigationHub hub;
    final PageGridView view;

    NavigationHub$23(NavigationHub hub, PageGridView pageGridView) {
        this.hub = hub;
        this.view = pageGridView;
    }

    @Override
    public void onItemClicked(View view, int i) {
        BrowseActivity activity;
        ProgressListener listener;
        ArrayList<FileInfo> items = null;
        // Choice 0 first pauses and clears the icon loader and passes null instead of an item
        // list.
        if (i == 0) {
            AppImpl.icons.loader.pauseAndClear();
            activity = this.hub.activity;
            listener = new ProgressListener() {
                @Override
                public void onFinished(String error) {
                    if (!TextUtils.isEmpty(error)) {
                        AppUtils.postToast(error);
                    } else {
                        NavigationHub$23.this.hub.navigateToPath(NavigationHub$23.this.view, null);
                    }
                }
            };
        } else {
            // only the thumbnails of the listed items
            items = new ArrayList<>(this.view.getIAdapter().getItems());
            activity = this.hub.activity;
            listener = new ProgressListener() {
                @Override
                public void onFinished(String error) {
                    if (!TextUtils.isEmpty(error)) {
                        AppUtils.postToast(error);
                    } else {
                        NavigationHub$23.this.hub.navigateToPath(NavigationHub$23.this.view, null);
                    }
                }
            };
        }
        // Both branches reach this call, differing only in the items argument and in the loader
        // pause.
        ThumbnailLoader.removeThumbnails(activity, items, listener);
    }
}
