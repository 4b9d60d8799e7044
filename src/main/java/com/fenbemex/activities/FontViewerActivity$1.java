package com.fenbemex.activities;

import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.IntentHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The menu of a tapped font: item 0 shares its file, item 1 shows the file's properties.
 */
final class FontViewerActivity$1 extends ListDialog.ItemListener {
    final FontViewerActivity activity;
    final List items;
    final FontViewerActivity.FontEntry entry;
    final ListDialog dialog;

    FontViewerActivity$1(FontViewerActivity activity, List items, FontViewerActivity.FontEntry entry, ListDialog dialog) {
        this.activity = activity;
        this.items = items;
        this.entry = entry;
        this.dialog = dialog;
    }

    @Override
    public void onItemClicked(View view, int position) {
        dialog.dismiss();
        switch (((ListItem) items.get(position)).id) {
            case 0:
                Set<FileInfo> files = new HashSet<>();
                files.add(entry.file);
                IntentHelper.sendViaBluetooth(files, activity, "android.intent.action.VIEW", false);
                break;
            case 1:
                activity.startOpenThread(entry.file);
                break;
        }
    }
}
