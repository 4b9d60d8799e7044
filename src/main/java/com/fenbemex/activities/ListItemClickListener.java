/*
 * Opens an action dialog for a clicked font entry, titled with the file's display path and
 * offering share and properties. FontItemListener receives the item list, the entry and the
 * dialog, so it can act on a choice and close the dialog itself.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.List;

final class ListItemClickListener implements AdapterView.OnItemClickListener {
    private final FontViewerActivity activity;

    ListItemClickListener(FontViewerActivity fontViewerActivity) {
        this.activity = fontViewerActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // An empty adapter gives null here, so a click then opens nothing instead of reading an
        // item.
        FontViewerActivity.FontEntry fontEntry = adapterView.getAdapter().getCount() > 0 ? (FontViewerActivity.FontEntry) adapterView.getAdapter().getItem(i) : null;
        if (fontEntry != null) {
            ListDialog listDialog = new ListDialog(this.activity, fontEntry.file.getDisplayPath(), null);
            List arrayList = new ArrayList();
            // FontItemListener tells the two actions apart by their position.
            arrayList.add(new ListItem(0, ResourceHelper.getText(R.string.share)));
            arrayList.add(new ListItem(1, ResourceHelper.getText(R.string.properties)));
            listDialog = listDialog.setList(arrayList, new FontItemListener(this.activity, arrayList, fontEntry, listDialog), false);
            // With dismissOnItemClick off and cancelling disabled, closing is left to the listener
            // that was handed the dialog.
            listDialog.dismissOnItemClick = false;
            listDialog.setCancelable(false);
            listDialog.show();
        }
    }
}
