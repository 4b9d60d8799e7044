/*
 * Handles a tap on a file row in the scanner's duplicate results. It finds the row by the position
 * in the view's tag, deletes its file and filters that path out of the group. When fewer than two
 * paths stay, the group is removed together with its remaining row.
 */
package com.fenbemex;

import android.view.View;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.ScannerDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

/**
 * Deletes one file of a duplicate group in the scanner results. When only
 * one file of the group is left, the group is removed from the list.
 */
final class RemoveDuplicateTapListener implements View.OnClickListener {

    private final NavigationHub host;
    private final ScannerDialog view;

    RemoveDuplicateTapListener(NavigationHub host, ScannerDialog view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub hub = this.host;
        ScannerDialog scanner = this.view;
        try {
            // A non-numeric tag throws NumberFormatException, which the catch below logs.
            int pos = Integer.parseInt(view.getTag().toString());
            Object item = scanner.resultAdapter.getItem(pos);
            if (item == null) {
                return;
            }
            if (!((ListItem) item).child) {
                return;
            }
            // data[0] must be an Integer and data[1] a FileInfo. Other types throw
            // ClassCastException and reach the catch.
            int groupId = (Integer) ((ListItem) item).data[0];
            FileInfo fileInfo = (FileInfo) ((ListItem) item).data[1];
            ListItem parent = scanner.findResultById(groupId);
            Object parentObj = parent;
            // A group with fewer than two entries throws before any file is touched.
            if (((ListItem) parentObj).data.length <= 1) {
                throw new IllegalStateException();
            }
            DebugLog.logInfoTag("HUB", "Remove duplicate > " + fileInfo.path);
            // A failed delete leaves the list unchanged and shows the failed toast.
            if (!fileInfo.delete()) {
                AppUtils.showToast(hub.activity, R.string.failed);
                return;
            }
            scanner.resultAdapter.items.remove(item);
            Object[] rebuilt = CommonUtils.excludeAll(((ListItem) parentObj).data, fileInfo.path);
            // When more than one path is left, e.g. 3 minus 1 gives 2, the group stays with the
            // filtered data.
            if (rebuilt.length > 1) {
                ((ListItem) parentObj).data = rebuilt;
            } else {
                // The index is taken while the group row is still in the list. remove with an int
                // drops the row at that position, not an element equal to it.
                int dummyGroupRow = scanner.resultAdapter.items.indexOf(parentObj) + 1;
                scanner.resultAdapter.items.remove(dummyGroupRow);
                scanner.resultAdapter.items.remove(parentObj);
                scanner.removeResult(parent);
            }
            // Runs after either branch so the list redraws with the changed rows.
            scanner.resultAdapter.notifyDataSetChanged();
        } catch (Throwable t) {
            DebugLog.logErrorThrowable("HUB", "REMOVE_DUPLICATE", t);
        }
    }
}
