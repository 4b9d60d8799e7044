/*
 * Expands and collapses entries in a scanner dialog's result list. A parent row carries paths in
 * its data; expanding inserts one child row per path right after it, and collapsing removes the
 * rows that point back to its id. Finishing clears the dialog message, and errors show their text.
 */
package com.fenbemex;

import java.util.Iterator;
import java.util.List;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

final class NavigationHub$2 implements ScannerDialog.ScanListener {
    final NavigationHub hub;
    final PageGridView view;

    NavigationHub$2(NavigationHub hub2, PageGridView pageGridView) {
        this.hub = hub2;
        this.view = pageGridView;
    }

    @Override
    public void onScanFinished(ScannerDialog dialog) {
        dialog.showMessage("");
    }

    @Override
    public void onResultFound(ScannerDialog dialog, ListItem listItem, int i) {
        // Clicks on child rows are ignored; only parent rows toggle.
        if (!listItem.child) {
            List<ListItem> list = dialog.resultAdapter.items;
            int pathIndex = 0;
            if (listItem.expanded) {
                listItem.expanded = false;
                // Removes every child whose first data slot holds this parent's id, whatever its
                // position in the list.
                Iterator<ListItem> it = list.iterator();
                while (it.hasNext()) {
                    ListItem next = it.next();
                    if (next.data != null && next.child && ((Integer) next.data[0]).intValue() == listItem.id) {
                        it.remove();
                    }
                }
            } else {
                listItem.expanded = true;
                Object[] paths = listItem.data;
                int length = paths.length;
                // Children go in order right after the parent; a parent at index 3 with two paths
                // gets children at 4 and 5.
                int insertAt = i + 1;
                while (pathIndex < length) {
                    Object path = paths[pathIndex];
                    FileInfo fileInfo = FileInfo.create(this.view.getIAdapter().storage, (String) path, false);
                    // Each child's data holds the parent id first, which collapsing matches, and
                    // the FileInfo second.
                    ListItem child = new ListItem(fileInfo.hashKey, AppImpl.icons.getThumbnailDrawable(fileInfo), fileInfo.getName(), fileInfo.getParentPath(), new Object[]{Integer.valueOf(listItem.id), fileInfo}, 0);
                    child.child = true;
                    child.indented = true;
                    list.add(insertAt, child);
                    pathIndex++;
                    insertAt++;
                }
            }
            dialog.resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScanError(ScannerDialog dialog, String message) {
        dialog.showMessage(message);
    }
}
