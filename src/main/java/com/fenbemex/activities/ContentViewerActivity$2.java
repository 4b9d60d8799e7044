package com.fenbemex.activities;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import app.charset.CharsetInfo;
import app.charset.Charsets;
import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.util.List;

/**
 * The viewer's overflow menu: details, charset, find, orientation, share and print.
 */
final class ContentViewerActivity$2 implements AdapterView.OnItemClickListener {

    final ContentViewerActivity activity;

    ContentViewerActivity$2(ContentViewerActivity activity) {
	this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
	final ContentViewerActivity self = activity;
	ListItem item = (ListItem) parent.getAdapter().getItem(index);
	switch (item.id) {
	    case R.id.menu_details:
		self.startOpenThread(self.item);
		break;

	    case R.id.menu_html_charset:
		if (self.charset == null) {
		    self.charset = Charsets.charsetForNameOrDefault(ContentViewerActivity.getViewerProperty("encoding", null), Charsets.DEFAULT);
		}
		final List<ListItem> items = CharsetInfo.buildChoiceItems(self.charset);
		new ListDialog(self, ResourceHelper.getText(R.string.charset), null)
		.setList(items, new CharsetItemListener(self, items), false).setDismissOnItemClick(false).show();
		break;

	    case R.id.menu_find:
		self.findLayout.setVisibility(View.VISIBLE);
		break;

	    case R.id.menu_orientation_by:
		self.showOrientationDialog(new ItemSelectListener(this));
		break;

	    case R.id.menu_share:
		new WorkerThread(new PostContentTask(self)).start();
		break;

	    case R.id.menu_print: {
		WebView printView = self.webView;
		String jobName = self.item.getName();
		try {
		    PrintManager printManager = (PrintManager) AppImpl.getContext().getSystemService(Context.PRINT_SERVICE);
		    PrintAttributes attributes = new PrintAttributes.Builder()
			    .setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT)
			    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
			    .build();
		    printManager.print(jobName,
			    AndroidVersion.atLeastSdk21() ? printView.createPrintDocumentAdapter(jobName)
			    : printView.createPrintDocumentAdapter(), attributes);
		} catch (Throwable e) {
		    DebugLog.logError("PrintPolicy", "PRINT", PathUtils.getErrorMessage(e));
		    AppUtils.postToast(R.string.failed);
		}
		break;
	    }
	}
	self.helper.popup.hide();
    }

    /**
     * A charset pick: the page is shown again in it, and it is kept with the orientation mode.
     */
    static final class CharsetItemListener extends ListDialog.ItemListener {
	private final ContentViewerActivity activity;
	private final List<ListItem> items;

	CharsetItemListener(ContentViewerActivity activity, List<ListItem> items) {
	    this.activity = activity;
	    this.items = items;
	}

	@Override
	public void onItemClicked(View view, int index) {
	    CharsetInfo entry = (CharsetInfo) items.get(index).getData(0);
	    activity.charset = entry.getCharset();
	    if (activity.charset == null) {
		activity.charset = Charsets.DEFAULT;
	    }
	    activity.webView.getSettings().setDefaultTextEncodingName(activity.charset.name());
	    ContentViewerActivity.saveSetting(activity.charset.name(), activity.orientationMode);
	    activity.loadIntent(activity.getIntent());
	}
    }
}
