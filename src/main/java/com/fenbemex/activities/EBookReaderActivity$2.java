package com.fenbemex.activities;

import android.view.View;

import app.util.DebugLog;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.addons.Reader;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the reader's events for the e-book screen: password requests, page changes, errors,
 * the loaded view with its table of contents, and touches.
 */
final class EBookReaderActivity$2 implements Reader.ReaderListener {

	final EBookReaderActivity this$0;

	EBookReaderActivity$2(EBookReaderActivity activity) {
		this.this$0 = activity;
	}

	@Override
	public void onCheckPassword() {
		this$0.passwordChecked = true;
		this$0.runOnUiThread(() -> EBookReaderActivity.showPasswordDialog(this$0));
	}

	@Override
	public void onChanged(int page, int total) {
		this$0.detailsView.setText(page + " - " + total);
		this$0.handler3.post(new ActivityCallbackRunnable(this));
	}

	@Override
	public void onError(Throwable th) {
		DebugLog.logErrorTag("EBookReaderActivity", th.toString());
		this$0.finish();
	}

	@Override
	public void onLoaded(View view) {
		this$0.loadingView.stop();
		this$0.loadingView.setVisibility(View.GONE);
		this$0.mainView.addView(view);

		// Each entry: level, title, optional destination, optional anchor
		List<Object[]> toc = this$0.reader.getTableOfContents(this$0.document);
		if (toc.size() != 0) {
			List<ListItem> nodes = new ArrayList<ListItem>();
			for (Object[] item : toc) {
				int level = (Integer) item[0];
				CharSequence title = (CharSequence) item[1];
				CharSequence dst = item.length < 3 ? null : (CharSequence) item[2];
				Object anchor = item.length < 4 ? "" : item[3];
				ListItem node = new ListItem(level, null, title, dst, new Object[] { anchor });
				nodes.add(node);
			}
			MenuItemAdapter<?> docsAdapter = new MenuItemAdapter<ListItem>(this$0, nodes, R.dimen.popup_item_height, 0);
			this$0.rootView.setOnClickListener(new TocButtonClickListener(this$0, docsAdapter));
		}
	}

	@Override
	public void onTapView(boolean forward) {
	}

	@Override
	public void onTouched() {
		this$0.handler3.post(new ActivityCallbackRunnable(this));
	}
}
