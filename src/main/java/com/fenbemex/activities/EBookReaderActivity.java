/*
 * Shows an e-book through a Reader, which either works built in or is an external reader reached
 * by calling methods by name with callMethod. onCreate keeps the screen on, applies the stored
 * orientation, starts the loading spinner and hands the intent to loadIntent, which clears the
 * main view and runs a LoadBookTask on a worker thread. onStart, onStop, onPause and
 * onActivityResult are forwarded to an external reader along with the open document, and any
 * Throwable from those calls is swallowed. The page position is saved in onPause and in the
 * persistable onSaveInstanceState, and Back is offered to the reader before the activity handles
 * it.
 */
package com.fenbemex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.UriUtils;
import app.util.WorkerThread;
import app.util.XmlUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.addons.Reader;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.AppSettings;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.providers.FileProvider;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class EBookReaderActivity extends HostActivity {

    /**
     * Spins from onCreate while a book is loading.
     */
    MiCircleView loadingView;

    final Handler ownHandler = AppImpl.getHandler();

    /**
     * ExportFormatListener picks from this array by list position.
     */
    final String[] exportFormats = { "JPEG", "PNG", "HTML" };

    final List<String> ebookExtensions = Arrays.asList(new String[] { "epub", "fb2", "mobi", "prc", "azw", "opf" });

    Reader reader;

    /**
     * openDocument sets this to item itself for the built-in reader, else to a FileProvider URI
     * for the file; every reader call takes it.
     */
    Object document;

    FileInfo item;

    String title;

    boolean passwordChecked;

    FrameLayout mainView;

    private WorkerThread loadThread;

    int pageCount, currentPage;

    private AdapterView.OnItemClickListener menuClickListener = new MenuItemClickListener(this);

    // mimeType is the MIME type, filePath the path the document is opened from.
    String mimeType, filePath, extension;

    final Reader.ReaderListener readerListener = new EBookReaderActivity$2(this);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	// Runs on every result, before the external reader sees it.
	AppUtils.disableFileUriExposure();
	if (reader != null) {
	    // Only an external reader gets the result; a failure inside the call is ignored so the
	    // activity still handles the result below.
	    if (!reader.useBuiltin) {
		try {
		    reader.callMethod("onActivityResult", new Class[] { Object.class, int.class, int.class, Intent.class }, new Object[] { document, requestCode,
			    resultCode, intent });
		} catch (Throwable th) {
		}
	    }
	}
	super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
	if (reader != null) {
	    // When handleBack returns true the reader has used Back itself, for example to leave an
	    // inner view, and the activity stays open.
	    if (reader.handleBack(document)) {
		return;
	    }
	}
	super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
	final int id = view.getId();
	switch (id) {

	    case R.id.overflow:
		onMoreMenuClick(view);
		break;

	    case R.id.toggle:
		// Calls super directly, so the reader's handleBack is skipped for the toggle button.
		super.onBackPressed();
		break;
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	initLayout(R.layout.page_reader, true);
	setTitle(ResourceHelper.getText(R.string.ebook_reader));
	styleTitleViews(Color.BLACK);
	initOverflowButton();
	initToggleButton();
	setFullscreen(true);
	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	AppSettings settings = AppImpl.settings;
	// The reader properties are loaded once into the shared settings and reused by later openings.
	if (settings.ebookReaderProps == null) {
	    settings.ebookReaderProps = settings.loadProperties("ebook_reader");
	}
	Properties props = settings.ebookReaderProps;
	// The orientation defaults to "0"; a non-numeric stored value would make parseInt throw.
	int orientation = Integer.parseInt(props.getProperty("orientation", "0"));
	setOrientation(orientation);

	loadingView = (MiCircleView) findViewById(R.id.loading_view);
	loadingView.start();

	loadIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
	// The reader releases the document before the activity is torn down, and any load still
	// running is interrupted afterwards.
	if (reader != null) {
	    reader.destroy(document);
	}
	super.onDestroy();
	cancelLoad();
    }

    @Override
    public void onMoreMenuClick(View anchor) {
	List<ListItem> items = XmlUtils.parseMenu(this, R.menu.reader_menu);

	for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
	    ListItem item = (ListItem) iterator.next();
	    switch (item.id) {
		// Exit closes at once, so its label stays without an ellipsis.
		case R.id.menu_exit:
		    break;
		case R.id.menu_share:
		    // With extension "epub" Share is removed; with "pdf" it stays and gets an ellipsis.
		    if (!"pdf".equals(extension)) {
			iterator.remove();
			break;
		    }
		    item.cachedLabel = item.getLabel() + "\u2026";
		    break;
		// Export is always removed from this popup.
		case R.id.menu_export:
		    iterator.remove();
		    break;
		case R.id.menu_print:
		    // Print needs a PDF and API 19, where PrintManager first appears.
		    if (!"pdf".equals(extension) || !AndroidVersion.atLeastSdk19()) {
			iterator.remove();
		    } else {
			item.cachedLabel = item.getLabel() + "\u2026";
		    }
		    break;
		// All other items open a further dialog, so they get an ellipsis.
		default:
		    item.cachedLabel = item.getLabel() + "\u2026";
		    break;
	    }
	}

	MenuItemAdapter<?> adapter = new MenuItemAdapter<ListItem>(this, items, R.dimen.popup_item_height, 0);
	helper.setAdapter(adapter, 0);
	helper.setOnItemClickListener(menuClickListener);

	helper.show(anchor);
    }

    @Override
    protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);
	loadIntent(intent);
    }

    @Override
    protected void onPause() {
	// Position is saved before the external reader is paused.
	savePosition();
	if (reader != null) {
	    if (!reader.useBuiltin) {
		try {
		    reader.callMethod("onPause", new Class[] { Object.class }, new Object[] { document });
		} catch (Throwable th) {
		}
	    }
	}
	super.onPause();
    }

    @Override
    protected void onResume() {
	super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	// Only delegates; the position is written by the persistable variant below and by onPause.
	super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
	savePosition();
	super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onStart() {

	// The external reader is started before super.onStart and stopped before super.onStop, each
	// call ignoring any Throwable.
	if (reader != null) {
	    if (!reader.useBuiltin) {
		try {
		    reader.callMethod("onStart", new Class[] { Object.class }, new Object[] { document });
		} catch (Throwable th) {
		}
	    }
	}

	super.onStart();
    }

    @Override
    protected void onStop() {

	if (reader != null) {
	    if (!reader.useBuiltin) {
		try {
		    reader.callMethod("onStop", new Class[] { Object.class }, new Object[] { document });
		} catch (Throwable th) {
		}
	    }
	}

	super.onStop();
    }

    static void saveOrientation(int mode) {
	AppImpl.settings.setEbookOrientation(mode);
    }

    static void showPasswordDialog(EBookReaderActivity activity) {
	AlertDialog dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.enter_key), null);
	// 129: text input with password variation
	dialog.addLengthLimitedInput(R.string.enter_key, 129, 300, true);
	// dismissOnOk is false, so the dialog stays open after OK until PasswordClickListener closes
	// it; touching outside does not cancel it either.
	dialog.okListener = new PasswordClickListener(activity, dialog);
	dialog.cancelListener = new PasswordCancelListener(activity);
	dialog.closeListener = new CloseClickListener(activity);
	dialog.dismissOnOk = false;
	dialog.setCanceledOnTouchOutside(false);
	dialog.setCancelVisible(true).show();
    }

    /**
     * The title the opening app passed with the intent, else the book's file name.
     */
    static String resolveTitle(Intent intent, FileInfo item) {
	String title = intent.getStringExtra(Intent.EXTRA_TITLE);
	return title != null && title.length() > 0 ? title : item.getName();
    }

    /** Shows the bars for a while; the reader listener posts it after a page change or touch. */
    static void showBarsTemporarily(EBookReaderActivity activity) {
	activity.showTopBarTemporarily();
    }

    // Stores the orientation and the last page and position of the current book
    private void savePosition() {
	// Nothing is saved until a reader, an item and an open document all exist.
	if (reader != null && item != null & document != null) {
	    int mode = orientationMode;
	    saveOrientation(mode);
	    SharedPreferences.Editor edit = getPreferences(Context.MODE_PRIVATE).edit();
	    // Keys are made per book from its hashKey, e.g. hashKey 42 gives "PAGE42", in this
	    // activity's private preferences.
	    edit.putInt("PAGE" + item.hashKey, reader.getPageIndex(document));
	    edit.putInt("POS" + item.hashKey, reader.getPageCount(document));
	    edit.commit();
	}
    }

    final void showMessage(String msg) {
	// Posts to the UI thread, so worker threads such as the load task can call it.
	runOnUiThread(new SetMainViewTask(this, msg));
    }

    final Object openDocument(String path) {
	Object doc;
	// The built-in reader opens the FileInfo directly; an external one gets a content URI for the
	// resolved file.
	if (reader.useBuiltin) {
	    doc = item;
	} else {
	    doc = FileProvider.buildUri(FileSystemProvider.resolve(path));
	}
	return doc;
    }

    private void loadIntent(Intent intent) {
	final Uri uri = IntentUtils.getUri(intent);

	if (uri == null) {
	    return;
	}
	DebugLog.logInfoTag("EBookReaderActivity", "Uri: " + uri);
	final String path = UriUtils.normalize(AppUtils.resolveContentUri(uri));

	// The main view is looked up and coloured once, then emptied on every load so the previous
	// book's views go away.
	if (mainView == null) {
	    mainView = (FrameLayout) container.findViewById(R.id.main_view);
	    mainView.setBackgroundColor(Theme.getColor("BG_PAGE", "#f9f9f9"));
	}
	mainView.removeAllViews();

	cancelLoad();
	loadThread = new WorkerThread(new LoadBookTask(this, path, intent));
	loadThread.start();
    }

    // Renders the current page into targetFolder in the given format
    final FileInfo exportPage(String targetFolder, String targetFormat) throws NoSuchMethodException {
	int pageIndex = reader.getPageIndex(document);
	// Page numbers in names are 1-based: base name "novel", page index 4 and format "png" give
	// "novel-p5.png" in targetFolder.
	String output = AppUtils.joinPath(targetFolder, item.getBaseName() + "-p" + (pageIndex + 1) + "." + targetFormat);
	PointF size = reader.getPageSize(document);
	CloudService archive = ArchiveResolver.resolveNoCreate(output);
	OutputStream out = archive.openOutputStream(output, false);
	if (!reader.useBuiltin) {
	    // The external reader writes the page into out at its page size, cut to whole pixels by
	    // the int casts.
	    reader.callMethod("exportPage",
		    new Class[] { Object.class, int.class, int.class, int.class, OutputStream.class, String.class },
		    new Object[] { document, pageIndex, (int) size.x, (int) size.y, out, targetFormat });
	}
	// Returns the metadata of the file written at the output path.
	return archive.getItemMetadata(output);
    }

    final void updateTitle() {
	titleView.setText(title);
    }

    private void cancelLoad() {
	if (loadThread != null && !loadThread.isInterrupted()) {
	    loadThread.interrupt();
	}
    }

}
