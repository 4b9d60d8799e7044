/*
 * Bridges rename callbacks to the hub: item lists are shown as a popup on the active grid, and a
 * confirmed set with its properties is handed to a PropertiesTask posted 50 ms later on that
 * grid's UI handler.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.RenameHelper;

import java.util.List;
import java.util.Properties;
import java.util.Set;

final class NavigationHub$5 implements RenameHelper.RenameCallback {
    final NavigationHub hub;

    NavigationHub$5(NavigationHub hub2) {
        this.hub = hub2;
    }

    @Override
    public void showItems(List<ListItem> list, View view) {
        this.hub.showPopupAt(this.hub.activity.getActiveGrid(), list, view);
    }

    @Override
    public void onConfirm(Set<FileInfo> set, Properties properties) {
        this.hub.activity.getActiveGrid().uiHandler.postDelayed(new PropertiesTask(this, set, properties), 50L);
    }
}
