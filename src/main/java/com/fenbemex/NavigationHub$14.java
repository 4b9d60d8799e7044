/*
 * Applies the clicked choice to the item's resolved path through buildUri, and a non-null result
 * counts as success.
 */
package com.fenbemex;

import android.view.View;

import app.util.AppUtils;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

final class NavigationHub$14 extends ListDialog.ClickListener {
    final NavigationHub hub;
    final FileInfo item;

    NavigationHub$14(NavigationHub hub2, FileInfo fileInfo) {
        this.hub = hub2;
        this.item = fileInfo;
    }

    @Override
    public void onItemClicked(View view, int i) {
        // Index 1 maps to mode 5, index 2 to mode 6, and every other index to mode 4.
        int mode = 4;
        if (i == 1) {
            mode = 5;
        } else if (i == 2) {
            mode = 6;
        }
        if (this.hub.buildUri(this.item.getResolvedPath(), mode) != null) {
            AppUtils.showToast(this.hub.activity, R.string.done);
            this.hub.hideNavigator();
            return;
        }
        AppUtils.showToast(this.hub.activity, R.string.failed);
    }
}
