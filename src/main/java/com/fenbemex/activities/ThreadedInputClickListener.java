/*
 * Unlocks an EncFs explorer with the key typed into a dialog. BrowseActivity.unlock runs with the
 * key and the clicked view on a worker thread; this handler waits for that thread, then reads the
 * outcome from the view's R.id.input_text tag.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.EditText;

import app.util.WorkerThread;

import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.provider.EncFsExplorer;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

public final class ThreadedInputClickListener implements View.OnClickListener {
	private final BrowseActivity activity;
	private final EncFsExplorer explorer;
	private final PageGridView grid;
	private final AlertDialog dialog;

	public ThreadedInputClickListener(BrowseActivity activity, EncFsExplorer explorer, PageGridView grid, AlertDialog dialog) {

		this.activity = activity;
		this.explorer = explorer;
		this.grid = grid;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {

		BrowseActivity activity = this.activity;
		EncFsExplorer explorer = this.explorer;
		PageGridView grid = this.grid;
		AlertDialog dialog = this.dialog;

		// The tag starts as false, so the cast after join finds a Boolean even when the tag is
		// left unchanged.
		v.setTag(R.id.input_text, false);

		EditText et = (EditText) FormDialog.findViewFromGrandparent(v, R.string.enter_key);

		if (!FormDialog.requireNonEmpty(activity, et, R.string.enter_key)) {
			String input = "" + et.getText();
			Thread thread = new WorkerThread(() -> BrowseActivity.unlock(explorer, input, v));
			thread.start();
			// join blocks the click handler until the worker ends, so the tag is read after unlock
			// has returned; an interrupt is ignored and the tag is read as it stands.
			try {
				thread.join();
			} catch (InterruptedException e) {}

			// When the tag is true, pending grid callbacks are dropped, the grid reloads 300 ms
			// later and the dialog closes; when it is false, the dialog stays open.
			if ((Boolean) v.getTag(R.id.input_text)) {
				grid.uiHandler.removeCallbacksAndMessages(null);
				grid.uiHandler.postDelayed(new ClearSelectionRunnable(activity, grid), 300L);
				dialog.dismiss();
			}
		}
	}
}
