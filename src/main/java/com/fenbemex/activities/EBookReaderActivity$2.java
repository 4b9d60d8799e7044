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

	final EBookReaderActivity owner;

	EBookReaderActivity$2(EBookReaderActivity activity) {
		this.owner = activity;
	}

	@Override
	public void onCheckPassword() {
		owner.passwordChecked = true;
		owner.runOnUiThread(() -> EBookReaderActivity.showPasswordDialog(owner));
	}

	@Override
	public void onChanged(int page, int total) {
		owner.detailsView.setText(page + " - " + total);
		owner.ownHandler.post(new ActivityCallbackRunnable(this));
	}

	@Override
	public void onError(Throwable th) {
		DebugLog.logErrorTag("EBookReaderActivity", th.toString());
		owner.finish();
	}

	@Override
	public void onLoaded(View view) {
		owner.loadingView.stop();
		owner.loadingView.setVisibility(View.GONE);
		owner.mainView.addView(view);

		// Each entry: level, title, optional destination, optional anchor
		List<Object[]> toc = owner.reader.getTableOfContents(owner.document);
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
			MenuItemAdapter<?> docsAdapter = new MenuItemAdapter<ListItem>(owner, nodes, R.dimen.popup_item_height, 0);
			owner.rootView.setOnClickListener(new TocButtonClickListener(owner, docsAdapter));
		}
	}

	@Override
	public void onTapView(boolean forward) {
	}

	@Override
	public void onTouched() {
		owner.ownHandler.post(new ActivityCallbackRunnable(this));
	}
}
