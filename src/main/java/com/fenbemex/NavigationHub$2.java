package com.fenbemex;

import java.util.Iterator;
import java.util.List;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

/**
 * Clicking a top-level result toggles its child rows, which hold the parent id at data[0].
 */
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
        if (!listItem.child) {
            List<ListItem> list = dialog.resultAdapter.items;
            int i2 = 0;
            // Collapsing removes every child row whose stored parent id equals this row's id.
            if (listItem.expanded) {
                listItem.expanded = false;
                Iterator<ListItem> it = list.iterator();
                while (it.hasNext()) {
                    ListItem next = it.next();
                    if (next.data != null && next.child && ((Integer) next.data[0]).intValue() == listItem.id) {
                        it.remove();
                    }
                }
            } else {
                listItem.expanded = true;
                Object[] objArr = listItem.data;
                int length = objArr.length;
                int i3 = i + 1;
                while (i2 < length) {
                    Object obj = objArr[i2];
                    // Each path is resolved against the grid's current storage.
                    FileInfo fileInfo = FileInfo.create(this.view.getIAdapter().storage, (String) obj, false);
                    ListItem child2 = new ListItem(fileInfo.hashKey, AppImpl.icons.getThumbnailDrawable(fileInfo), fileInfo.getName(), fileInfo.getParentPath(), new Object[]{Integer.valueOf(listItem.id), fileInfo}, 0);
                    child2.child = true;
                    child2.indented = true;
                    list.add(i3, child2);
                    i2++;
                    i3++;
                }
            }
            dialog.resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScanError(ScannerDialog dialog, String str) {
        dialog.showMessage(str);
    }
}
