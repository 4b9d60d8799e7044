/*
 * Displays an HTML or MIME HTML document in a web view, with an in-page find bar, an overflow menu
 * and stored encoding and orientation settings. onCreate builds the views, applies the stored
 * orientation and charset, installs the web client and event listener, and only then passes the
 * launching intent to loadIntent. onNewIntent sends later intents down the same path. loadIntent
 * turns the URI into a normalised path and runs a ContentLoadTask on a worker thread, interrupting
 * any earlier load. updateViews and ViewerWebClient read the fields item, title, pages and
 * fileCache, and the client serves the page's resource requests from whichever source is set.
 */
package com.fenbemex.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.HashUtils;
import app.util.IntentUtils;
import app.util.UriUtils;
import app.util.ViewTinter;
import app.util.WorkerThread;
import app.util.XmlUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.AppSettings;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiWebView;
import com.fenbemex.widgets.reader.FastScrollBar;

import app.charset.CharsetInfo;
import app.charset.Charsets;

import mhtml.MimePart;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ContentViewerActivity extends HostActivity {

    /**
     * Comes from the "encoding" viewer property, or Charsets.DEFAULT when that is absent, and
     * becomes the web view's default text encoding.
     */
    Charset charset;

    MiWebView webView;

    EditText findBox;

    // The parts of a MIME HTML file, keyed by the hash of their Content-Location
    Map<Integer, MimePart> pages;

    File file;

    FileInfo item;

    String title;
    String mimeType;
    // The file's extension
    String text;
    // Decoded binary XML, when the file was one
    String path;

    // Entries keyed by their lower-cased relative path
    Map<String, FileInfo> fileCache = new LinkedHashMap<>();

    private final int bufferSize = 16384;

    ViewGroup findLayout;

    /**
     * Holds only the latest load, so cancelLoad can interrupt it before a new intent starts
     * another.
     */
    private WorkerThread loadThread;

    /**
     * Handles picks in the overflow popup that onMoreMenuClick builds.
     */
    private AdapterView.OnItemClickListener menuClickListener = new ContentViewerActivity$2(this);

    final Handler ownHandler = AppImpl.getHandler();

    final List<String> htmlExtensions = Arrays.asList(new String[] { "mht", "mhtml", "mime", "nws", "mts", "eml" });

    @Override
    public void onClick(View view) {
	final int id = view.getId();
	switch (id) {
	    // Passing true moves to the next match going forward in the page.
	    case R.id.find_next:
		webView.findNext(true);
		break;

	    case R.id.find_close:
		// Highlights are cleared before the bar is hidden, so no marked matches stay on the page
		// once find is closed.
		webView.clearMatches();
		findLayout.setVisibility(View.GONE);
		break;

	    case R.id.overflow:
		onMoreMenuClick(view);
		break;

	    case R.id.toggle:
		// This goes straight to onBackPressed and does not use onKeyDown's step back through the
		// web view's history.
		onBackPressed();
		break;
	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	initLayout(R.layout.page_html_viewer, true);
	setTitle(ResourceHelper.getText(R.string.html_viewer));
	styleTitleViews(Color.BLACK);
	initOverflowButton();
	initToggleButton();
	setFullscreen(true);
	// The stored value defaults to "0"; a non-numeric stored value would make parseInt throw here.
	int orientation = Integer.parseInt(getViewerProperty("orientation", "0"));
	setOrientation(orientation);

	charset = Charsets.charsetForNameOrDefault(getViewerProperty("encoding", null), Charsets.DEFAULT);

	webView = (MiWebView) findViewById(R.id.webView);

	findLayout = (ViewGroup) findViewById(R.id.find_layout);

	ImageView findBtn = (ImageView) findViewById(R.id.find_next);
	findBtn.setTag(ResourceHelper.getText(R.string.next));
	findBtn.setImageDrawable(Theme.getTintedDrawable(R.drawable.button_down, Color.WHITE));
	findBtn.setScaleType(ImageView.ScaleType.CENTER);
	findBtn.setOnClickListener(this);

	ImageView closeBtn = (ImageView) findViewById(R.id.find_close);
	closeBtn.setTag(ResourceHelper.getText(R.string.back));
	closeBtn.setImageDrawable(Theme.getTintedDrawable(R.drawable.icon_find_clear, Color.WHITE));
	closeBtn.setScaleType(ImageView.ScaleType.CENTER);
	closeBtn.setOnClickListener(this);

	findBox = (EditText) findViewById(R.id.find_box);
	ViewTinter.tint(findBox, null);
	findBox.setHint(ResourceHelper.getText(R.string.type_to_filter));
	findBox.setHintTextColor(Color.WHITE);
	findBox.setTextColor(Color.WHITE);
	findBox.setOnKeyListener(new EnterKeyListener(this));

	// The thumb sits in the container at the right edge (gravity 5), with wrap_content width (-2)
	// and the fast scroll bar's thumb height.
	View thumb = webView.attachScrollThumb(container, false);
	container.addView(thumb, new FrameLayout.LayoutParams(-2, FastScrollBar.thumbSize, 5));

	webView.setWebViewClient(new ViewerWebClient());
	webView.setOnEventListener(new MiWebView.WebEventListener() {
	    @Override
	    public void onTouchStart() {
		showTopBarTemporarily();
	    }

	    @Override
	    public void onScrollTo(int progress) {
		findBox.setEnabled(true);
		// A progress of 0 is taken to mean the search found nothing; the earlier toast is
		// cancelled first so repeated misses don't stack messages.
		if (progress == 0) {
		    AppUtils.cancelToast();
		    AppUtils.postToast(R.string.not_found);
		}
	    }

	    @Override
	    public void onPageLoaded() {
	    }
	});

	// Must run after charset is resolved above, because the web view decodes pages without a
	// declared charset with this name.
	webView.getSettings().setDefaultTextEncodingName(charset.name());

	// Loading comes last, so the client and listeners are in place before any content arrives.
	loadIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	webView.destroy();
	cancelLoad();
	// The viewer's file is removed through FileSystemProvider once the activity is gone.
	FileSystemProvider.delete(file);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Back navigates the page history before leaving the viewer
	if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
	    if (webView.canGoBack()) {
		webView.goBack();
	    } else {
		super.onBackPressed();
	    }
	    // Returning true consumes Back, so the default handling doesn't also run.
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMoreMenuClick(View anchor) {
	// The menu is parsed anew on each open, so removed items and changed labels never carry over
	// to the next time.
	final List<ListItem> items = XmlUtils.parseMenu(this, R.menu.viewer_html);
	for (Iterator<ListItem> iterator = items.iterator(); iterator.hasNext();) {
	    ListItem item = (ListItem) iterator.next();
	    switch (item.id) {
		case R.id.menu_share:
		case R.id.menu_find:
		case R.id.menu_html_charset:
		case R.id.menu_orientation_by:
		    // These items open a further dialog, so their labels get an ellipsis.
		    item.cachedLabel = item.getLabel() + "\u2026";
		    break;

		case R.id.menu_print:
		    // PrintManager exists only from API 19, so Print is removed on older devices.
		    if (!AndroidVersion.atLeastSdk19()) {
			iterator.remove();
		    }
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

    static String getViewerProperty(String name, String defValue) {
	// Returns defValue when the key is absent from the stored viewer properties.
	return AppImpl.settings.getHtmlViewerProps().getProperty(name, defValue);
    }

    /**
     * The title the opening app passed with the intent, else the file's name.
     */
    static String resolveTitle(Intent intent, FileInfo item) {
	String title = intent.getStringExtra(Intent.EXTRA_TITLE);
	// An empty title extra counts as missing.
	return title != null && title.length() > 0 ? title : item.getName();
    }

    // Persists the viewer's encoding together with the orientation mode
    static void saveSetting(String encoding, int orientation) {
	AppSettings settings = AppImpl.settings;
	Properties props = new Properties();
	props.setProperty("encoding", encoding);
	props.setProperty("orientation", String.valueOf(orientation));
	// For "UTF-8" and orientation 1 this stores "encoding=UTF-8\norientation=1" under
	// "html_viewer"; the in-memory props are swapped in afterwards so getViewerProperty sees the
	// new values at once.
	settings.editor.putString("html_viewer", String.format("encoding=%s\norientation=%s", encoding, orientation));
	settings.editor.commit();
	settings.htmlViewerProps = props;
    }

    void loadIntent(Intent intent) {
	final Uri uri = IntentUtils.getUri(intent);
	// An intent without a URI leaves the current page as it is.
	if (uri == null) {
	    return;
	}
	DebugLog.logInfoTag("ContentViewerActivity", "Uri: " + uri);
	final String path = UriUtils.normalize(AppUtils.resolveContentUri(uri));

	// Any earlier load is interrupted before the new thread starts, so two loads never run side by
	// side from here.
	cancelLoad();
	loadThread = new WorkerThread(new ContentLoadTask(this, path, intent));
	loadThread.start();
    }

    private void cancelLoad() {
	if (loadThread != null && !loadThread.isInterrupted()) {
	    loadThread.interrupt();
	}
    }

    final void updateViews() {
	// Touches views and dereferences item, so it must run on the UI thread after item is set.
	titleView.setText(title);
	detailsView.setText(item.getDetails());
    }

    final class ViewerWebClient extends MiWebView.MiWebViewClient {

	@Override
	public boolean shouldBlockUrl(String origUri, String host) {
	    return false;
	}

	// Resolves a requested resource from the MIME parts, the archive entries or the file system
	@Override
	public FileInfo findFileByPath(String path) {
	    FileInfo iNode;
	    // Sources are tried in a fixed order: MIME parts when pages is set, else the archive entry
	    // cache when it has entries, else the path itself.
	    if (pages != null) {
		// The key is HashUtils.javaHash of the requested path, matching how pages is keyed; an
		// unknown location gives null.
		MimePart part = pages.get(HashUtils.javaHash(path));
		iNode = part != null ? FileSystemProvider.toFileInfo(part.file) : null;

	    } else if (fileCache.size() > 0) {
		// Keys are relative and lower-cased, so "/Img/A.png" is looked up as "img/a.png".
		if (path.startsWith("/")) {
		    path = path.substring(1);
		}
		iNode = fileCache.get(path.toLowerCase());

	    } else {
		// Falls back to resolving the path through ArchiveResolver without creating anything.
		iNode = FileInfo.create(ArchiveResolver.resolveNoCreate(path), path, false);

	    }
	    return iNode;
	}
    }
}
