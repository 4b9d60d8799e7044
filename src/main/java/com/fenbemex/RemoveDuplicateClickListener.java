/*
 * Click handler for a file row in the scanner's duplicate results. The row position comes from the
 * view's tag. The row holds a group id and a FileInfo, and the group row's data holds the entries
 * that excludeAll filters by path. After a successful delete, it updates the rows, the group's
 * data and the scanner's results, then refreshes the adapter.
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
final class RemoveDuplicateClickListener implements View.OnClickListener {

    private final NavigationHub host;
    private final ScannerDialog view;

    RemoveDuplicateClickListener(NavigationHub host, ScannerDialog view) {
        this.host = host;
        this.view = view;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub a = this.host;
        ScannerDialog b = this.view;
        try {
            // The tag carries the row position as text. A non-numeric tag throws, and the
            // exception is only logged.
            Object item = b.resultAdapter.getItem(Integer.parseInt(view.getTag().toString()));
            if (item == null) {
                return;
            }
            // Only a group's file rows hold a group id and a file.
            if (!((ListItem)item).child) {
                return;
            }
            int groupId = (int)(Integer)((ListItem)item).data[0];
            FileInfo fileInfo = (FileInfo)((ListItem)item).data[1];
            Object group = b.findResultById(groupId);
            // A group with one entry or fewer throws here and lands in the catch, so nothing is
            // deleted.
            if (((ListItem)group).data.length <= 1) {
                throw new IllegalStateException();
            }
            DebugLog.logInfoTag("HUB", "Remove duplicate > " + fileInfo.path);
            // A failed delete shows a toast and leaves every row and the group data as they were.
            if (!fileInfo.delete()) {
                AppUtils.showToast(a.activity, R.string.failed);
                return;
            }
            b.resultAdapter.items.remove(item);
            // Example: a group holding three paths keeps two after the deleted path is excluded,
            // so the group stays with the shorter data.
            Object[] newData = CommonUtils.excludeAll(((ListItem)group).data, fileInfo.path);
            if (newData.length > 1) {
                ((ListItem)group).data = newData;
            } else {
                // With one path left, the row right after the group row is dropped by its int
                // index, then the group row itself and its scanner result.
                int index = b.resultAdapter.items.indexOf(group) + 1;
                b.resultAdapter.items.remove(index);
                b.resultAdapter.items.remove(group);
                b.removeResult((ListItem)group);
            }
            b.resultAdapter.notifyDataSetChanged();
        } catch (Throwable t) {
            DebugLog.logErrorThrowable("HUB", "REMOVE_DUPLICATE", t);
        }
    }
}
