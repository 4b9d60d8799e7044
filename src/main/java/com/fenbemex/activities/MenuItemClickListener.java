/*
 * Handles taps in the e-book reader's popup menu by reading the clicked ListItem's id through the
 * adapter. Exit finishes the activity and the orientation entry opens a dialog. Share and print
 * each start a new WorkerThread, and export opens a list of formats. The popup is dismissed after
 * every tap.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import app.util.WorkerThread;

final class MenuItemClickListener implements AdapterView.OnItemClickListener {
    private final EBookReaderActivity activity;

    MenuItemClickListener(EBookReaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final EBookReaderActivity self = activity;
        final Adapter adapterView = parent.getAdapter();
        final ListItem item = (ListItem) adapterView.getItem(position);
        // Ids not listed fall through with no action but still close the menu.
        switch (item.id) {
            case R.id.menu_exit:
                self.finish();
                break;

            case R.id.menu_orientation_by:
                self.showOrientationDialog(new OrientationSelectedListener(self));
                break;

            case R.id.menu_share:
                // Each share or print tap starts its own worker thread, so the page work runs off
                // the UI thread and repeated taps start separate threads.
                final WorkerThread shareThread = new WorkerThread(new ShareCurrentPageTask(self));
                shareThread.start();
                break;

            case R.id.menu_print:
                final WorkerThread printThread = new WorkerThread(new PrintCurrentPageTask(self));
                printThread.start();
                break;

            case R.id.menu_export:
                // setDismissOnItemClick(false) means that picking a format does not close the
                // export list by itself.
                new ListDialog(self, ResourceHelper.getText(R.string.export), null)
                        .setArrayItems(self.exportFormats, new ExportFormatListener(self))
                        .setDismissOnItemClick(false)
                        .show();
                break;
        }
        self.helper.popup.dismiss();
    }
}
