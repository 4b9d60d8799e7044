/*
 * Starts a background save of the reader's current page once a format is picked in a list dialog.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.WorkerThread;

import com.fenbemex.dialog.ListDialog;

final class ExportFormatListener extends ListDialog.ItemListener {
    final EBookReaderActivity thiz;

    ExportFormatListener(EBookReaderActivity a) {
	super();
	thiz = a;
    }

    @Override
    public void onItemClicked(View view, int index) {
	// Index 1 gives "PNG", passed on lower-cased as "png".
	new WorkerThread(new SaveCurrentPageTask(thiz, thiz.item, thiz.exportFormats[index].toLowerCase())).start();
    }
}
