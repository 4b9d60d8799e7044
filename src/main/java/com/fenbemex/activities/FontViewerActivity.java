/*
 * Shows a list of font previews for the fonts named by the launching intent. startLoading passes
 * the intent to a WorkerThread running an IntentLoader. collectItems takes a thread that it polls
 * for interruption and resolves one file, several URIs or a folder listing; each font is turned
 * into a FontEntry by addEntry and loadTypeface. The items list is changed under its own lock, and
 * FontAdapter draws FontEntry rows sized from fontSize. A two-finger pinch picks a new size
 * between 11 and 120 and reports it to a ZoomListener. The overflow button and the menu key open a
 * popup menu.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.FontFileParser;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.SettingKeys;
import app.util.UriUtils;
import app.util.ViewTinter;
import app.util.WorkerThread;
import app.util.DebugLog;
import app.util.AndroidVersion;
import app.util.MimeTypes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.FontPreviewView;
import com.fenbemex.widgets.LayoutUtils;
import com.fenbemex.widgets.MiCircleView;
import com.fenbemex.widgets.MiListView;


import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class FontViewerActivity extends FenbemexActivity {
    private WorkerThread loadThread;
    private boolean allItemsAdded;
    /**
     * Index into items of the font the user selected. collectItems sets it when the font came from
     * a folder listing; otherwise it stays 0.
     */
    int currentPosition;

    /**
     * Lower and upper bounds for pinch-zoomed sizes. A scaled size outside them is ignored.
     */
    private final int minFontSize = 11;
    private final int maxFontSize = 120;

    private MiCircleView loadingView;
    private TextView emptyView;
    /**
     * Font size and finger distance recorded at the second finger's pointer-down. Each move scales
     * from these, so the zoom does not build up from one move to the next.
     */
    private int startFontSize;
    private int touchStartDistance;

    private final View.OnClickListener overflowClickListener = new OverflowClickListener(this);
    private final AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

    /**
     * Changed inside synchronized (items) blocks by startLoading and addEntry, because loading
     * runs on a worker thread.
     */
    final List<FontEntry> items = new ArrayList<FontEntry>();
    final Handler handler = AppImpl.getHandler();

    MiListView listView;

    int fontSize = SizeUtils.primaryTextSize;

    private final ZoomListener zoomListener = new ZoomListenerImpl(this);

    /**
     * Creates the typeface and fills the entry's labels, and returns null if anything fails. When
     * the entry is not flagged directory, or its path can't be read, a temporary file from
     * toFileWithSuffix is used instead. The finally block passes that file to deleteRecursive.
     */
    private static Typeface loadTypeface(FontEntry fe) {
        File tmp = null;
        try {
            String path = fe.file.path;
            if (!fe.file.directory || !new File(fe.file.path).canRead()) {
                tmp = fe.file.toFileWithSuffix((String) null, (ProgressListener) null);
                path = tmp.getPath();
            }

            fe.typeface = Typeface.createFromFile(path);
            String family = null, fullname = null, wgt = null;
            boolean parsed = false;
            FontFileParser ffp = null;
            // Name parsing is separate from typeface creation, so a font that loads but has
            // unreadable name tables still gets its typeface; its labels are then the outer
            // catch's, under its file name.
            try {
                ffp = new FontFileParser(FileOperations.findInfo(path));
                Locale loc = ResourceHelper.currentLocale;

                // The family label takes the parser's localizedFamily when the current locale
                // equals the parser's locale and that value is set. Otherwise it looks the name up
                // by locale key and the number 4. With no current locale it goes straight to
                // defaultFamily.
                family = loc != null ? loc.equals(ffp.locale) && ffp.localizedFamily != null ? ffp.localizedFamily : ffp.getLocalizedName(FontFileParser.localeKey(loc), 4) : null;
                if (family == null)
                    family = ffp.defaultFamily;

                fullname = loc != null ? loc.equals(ffp.locale) && ffp.localizedFullName != null ? ffp.localizedFullName : ffp.getLocalizedName(FontFileParser.localeKey(loc), 1) : null;
                if (fullname == null)
                    fullname = ffp.defaultFullName;
                // String.valueOf turns a missing name into the text "null" before it is
                // upper-cased, so the label is never null.
                fullname = String.valueOf(fullname).toUpperCase(ResourceHelper.currentLocale);
                wgt = "(" + ffp.style + ")";
                parsed = true;
            } catch (Throwable e) {
                DebugLog.logErrorTag("FontViewerActivity", PathUtils.describeError(e));
                // Rethrowing sends parse failures to the outer catch, which puts in the fallback
                // labels. The typeface set above is kept.
                throw e;
            } finally {
                CommonUtils.closeQuietly(ffp);
            }

            if (parsed) {
                fe.weightLabel = wgt;
                fe.fullName = fullname;
                fe.familyName = family;

                // An empty family name falls back to the display path without its extension, so
                // the row always has a title.
                if (TextUtils.isEmpty(fe.familyName))
                    fe.familyName = AppUtils.stripExtension(fe.file.getDisplayPath());
            }

            return fe.typeface;
        } catch (Throwable e) {
            // Fallback labels used when the typeface or the name tables can't be read: weight "0",
            // the unknown text, and the file name without its extension.
            fe.weightLabel = "0";
            fe.fullName = ResourceHelper.getText(R.string.unknown);
            fe.familyName = AppUtils.stripExtension(fe.file.getDisplayPath());
            DebugLog.logErrorFormat("FontViewerActivity", "READ", PathUtils.describeError(e));
            return null;
        } finally {
            FileSystemProvider.deleteRecursive(tmp);
        }
    }

    /**
     * Interrupts any previous loader so that its loops stop at their next interruption check. The
     * list is reset before the new thread starts, so an old load and a new one never both add to
     * the fresh list.
     */
    private void startLoading(Intent in) {
        if (this.loadThread != null && !this.loadThread.isInterrupted()) {
            this.loadThread.interrupt();
        }

        this.currentPosition = 0;
        synchronized (this.items) {
            this.items.clear();
        }

        setLoading(true);

        this.loadThread = new WorkerThread(new IntentLoader(this, in));
        this.loadThread.start();
    }

    /**
     * A readable entry flagged directory is added as it is. Anything else goes through
     * toFileWithSuffix and toFileInfo first. If that fails, the item is dropped without any log.
     */
    private void loadItem(FileInfo finfo) {
        if (finfo.directory && finfo.readable) {
            this.addEntry(finfo);
        } else {
            try {
                FileInfo actual = FileSystemProvider.toFileInfo(finfo.toFileWithSuffix((String) null, (ProgressListener) null));
                this.addEntry(actual);
            } catch (Throwable e) {
            }
        }
    }

    private void addEntry(FileInfo file) {
        FontEntry fe = new FontEntry();
        fe.file = file;
        loadTypeface(fe);

        synchronized (this.items) {
            this.items.add(fe);
        }
    }

    /**
     * Returns false when the thread is interrupted or an InterruptedException is caught, and true
     * otherwise. An exception of another kind is logged and still counts as success for whatever
     * was added before it.
     */
    final boolean collectItems(Intent input, Thread t) {
        Uri data = IntentUtils.getDataUri(input);

        this.allItemsAdded = false;

        // A list of exactly one URI replaces the data URI and goes on to the single-item path
        // below. Two or more are each resolved; only the ones found with a font extension are
        // loaded, and then allItemsAdded is set.
        ArrayList<String> uris = input.getStringArrayListExtra("mix.intent.uris");
        if ((uris != null) && (uris.size() > 0)) {
            if (uris.size() == 1) {
                data = UriUtils.parseUri(uris.get(0));
            } else {
                for (String itemuri : uris) {
                    if (t.isInterrupted()) {
                        return false;
                    }

                    Uri puri = AppUtils.resolveContentUri(UriUtils.parseUri(itemuri));
                    FileInfo state = FileOperations.findInfo(UriUtils.toPath(puri));
                    if ((state != null && MimeTypes.isFont(state.extension)) || (uris.size() == 1)) {
                        this.loadItem(state);
                    }
                }
                this.allItemsAdded = true;
                return true;
            }
        }

        FileInfo selectedItem = BaseActivity.resolveItem(input, data, false);
        if (t.isInterrupted()) {
            return false;
        }

        // A current_folder extra above 0 means the intent came from a folder view. Then the shared
        // selection in SettingKeys.selectedItems is listed instead of the single resolved item.
        boolean isFromFolder = input.getIntExtra("current_folder", -1) > 0;

        List<FileInfo> folderItems = isFromFolder ? SettingKeys.selectedItems : null;
        String selectedDirectory = selectedItem.getParentPath();
        try {
            if (folderItems == null) {
                // single item
                this.loadItem(selectedItem);
            } else {
                // item list
                boolean isShowHidden = AppImpl.folderPrefs.isShowHidden(selectedDirectory);
                boolean isItemFound = false;
                int position = 0;

                // position counts only visible font files, so currentPosition matches an index in
                // items. For example, with [a.ttf, b.txt, .c.ttf (hidden, not shown), d.otf
                // (selected)], the entries are a and d, and currentPosition is 1.
                for (FileInfo fi : folderItems) {
                    if (t.isInterrupted()) {
                        return false;
                    }
                    if (MimeTypes.isFont(fi.extension)) {
                        if (AppUtils.isVisibleItem(fi, isShowHidden)) {
                            if (!isItemFound) {
                                if (fi.hashKey == selectedItem.hashKey) {
                                    this.currentPosition = position;
                                    isItemFound = true;
                                }
                            }
                            this.addEntry(fi);
                            position++;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            DebugLog.logErrorThrowable("FontViewerActivity", "Listing:", e);

            if (e instanceof InterruptedException) {
                return false;
            }
        }
        return !t.isInterrupted();
    }

    /**
     * Only events with exactly two pointers are read as a pinch; every other event goes to
     * super.onTouchEvent. A thrown error is logged and the event is reported as handled.
     */
    final boolean onZoomGesture(MotionEvent event) {
        try {
            if (event.getPointerCount() == 2) {
                int maskedAction = event.getActionMasked();

                switch (maskedAction) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        this.startFontSize = this.fontSize;
                        this.touchStartDistance = AppUtils.touchDistance(event);
                        // A second finger makes the touch a pinch: the list drops its tap on a row.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        this.listView.onTouchEvent(cancel);
                        cancel.recycle();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() > 1) {
                            int touchDistance = AppUtils.touchDistance(event) - this.touchStartDistance;

                            if (touchDistance != 0) {
                                // The size doubles for every 100 pixels the fingers spread apart
                                // and halves for every 100 they close. From 16, spreading 100
                                // gives 32. Closing 200 gives 4, which is below 11, so nothing
                                // changes but the move is still consumed.
                                int scaledSize = (int) (this.startFontSize * Math.pow(2, touchDistance / 100f));

                                if ((scaledSize <= this.maxFontSize) && (scaledSize >= this.minFontSize)) {

                                    if (scaledSize != this.fontSize) {
                                        // The listener is called only when the scaled size differs
                                        // from fontSize, which avoids repeated calls while the
                                        // fingers move within one size step.
                                        this.zoomListener.onZoomChanged(scaledSize);
                                    }
                                }

                                return true;
                            }
                        }
                        break;
                }
            }
            return super.onTouchEvent(event);
        } catch (Throwable e) {
            DebugLog.logErrorFormat("FontViewerActivity", "TOUCH_EVENT", PathUtils.describeError(e));
        }
        return true;
    }

    final void setLoading(boolean state) {
        this.loadingView.setVisibility(state ? View.VISIBLE : View.GONE);
        if (state) {
            this.loadingView.start();
        } else {
            this.loadingView.stop();
        }
        // The empty message shows only after loading, and only once an adapter is set and empty.
        // That keeps it hidden during the first setLoading(false) in onCreate.
        this.emptyView.setVisibility(!state && (this.listView.getAdapter() != null) && this.listView.getAdapter().isEmpty() ? View.VISIBLE : View.GONE);
    }

    final void showOverflowMenu() {
        List<ListItem> list = new ArrayList<ListItem>();
        list.add(new ListItem(R.string.print, null, ResourceHelper.getText(R.string.print)));
        Iterator<ListItem> it = list.iterator();
        while (it.hasNext()) {
            ListItem next = it.next();
            // Every item except the one with id menu_print gets an ellipsis added to its label.
            // That item is removed below SDK 19, the level where Android's printing framework
            // first appears.
            if (next.id != R.id.menu_print) {
                next.cachedLabel = next.getLabel() + "\u2026";
            } else if (!AndroidVersion.atLeastSdk19()) {
                it.remove();
            }
        }
        // The popup is filled from the list after filtering. Its clicks go to itemClickListener,
        // and it is anchored at the overflow view.
        this.helper.setAdapter(new MenuItemAdapter<>(this, list, R.dimen.popup_item_height, 0), 0);
        this.helper.setOnItemClickListener(this.itemClickListener);
        this.helper.show(findViewById(R.id.overflow));
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.page_font_viewer);

        setTitle(ResourceHelper.getText(R.string.font_viewer));

        // The views are looked up before setLoading(false) and startLoading run, because both use
        // listView, loadingView and emptyView.
        this.listView = (MiListView) findViewById(R.id.list);
        this.listView.setOnItemClickListener(new ListItemClickListener(this));

        this.loadingView = (MiCircleView) findViewById(R.id.loading_view);

        this.emptyView = (TextView) findViewById(R.id.dialog_empty_view);
        this.emptyView.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
        this.emptyView.setText(ResourceHelper.getText(R.string.no_item));

        // setup bar
        setupToggle(false, this.overflowClickListener, R.string.exit);

        ImageView ov = (ImageView) findViewById(R.id.overflow);
        ov.setTag(ResourceHelper.getText(R.string.menu));
        ViewTinter.tint(ov, Theme.getMainBarButton());
        ov.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_overflow_main));
        ov.setScaleType(ImageView.ScaleType.CENTER);
        ov.setOnClickListener(this.overflowClickListener);
        ov.setOnLongClickListener(this.longClickListener);
        // The overflow button starts hidden. The menu key in onKeyDown still opens the same popup.
        ov.setVisibility(View.GONE);

        ((TextView) findViewById(R.id.title)).setTypeface(Theme.titleFont);
        ((TextView) findViewById(R.id.title)).setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_PRIMARY"));
        ((TextView) findViewById(R.id.title)).setText(getTitle());

        this.setLoading(false);

        this.listView.setOnTouchListener(new ListTouchListener(this));

        this.startLoading(getIntent());
    }

    @Override
    protected void onDestroy() {
        this.loadingView.stop();

        // Interrupting the loader lets collectItems stop at its next check, so it does not keep
        // adding entries to a destroyed activity.
        if ((this.loadThread != null) && !this.loadThread.isInterrupted())
            this.loadThread.interrupt();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the popup: it closes it if showing, otherwise opens it.
                // Returning false keeps the key from going on to the superclass.
                if (this.helper != null && this.helper.popup.window.isShowing()) {
                    this.helper.popup.dismiss();
                } else {
                    showOverflowMenu();
                }
                return false;
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent replaces the shown fonts: startLoading stops the old loader and clears the
        // list.
        this.startLoading(intent);
    }

    /**
     * Filled by loadTypeface. typeface stays null when the font could not be created, and the
     * labels then hold the fallback values.
     */
    final class FontEntry {
        // decoded
        public Typeface typeface;
        public String familyName, fullName, weightLabel;
        // actual item
        public FileInfo file;
    }

    public interface ZoomListener {
        void onZoomChanged(int newFontSize);
    }

    final class FontAdapter extends ArrayAdapter<FontEntry> {

        FontAdapter(Context context, List<FontEntry> items) {
            // The resource id is -1 because getView builds its own FontPreviewView and never
            // inflates a layout.
            super(context, -1, items);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                holder.view = new FontPreviewView(getContext());
                holder.view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
                ViewTinter.tint(holder.view, Theme.getHighlightedEmptyDrawable());
                holder.view.setTag(holder);

                convertView = holder.view;
            }

            FontEntry fontEntry = getItem(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();

            holder.view.setTypeFace(fontEntry.typeface != null ? fontEntry.typeface : Typeface.DEFAULT);
            FontPreviewView preview = holder.view;
            preview.familyName = fontEntry.familyName;
            preview.extension = fontEntry.file.extension.toUpperCase();
            preview.fullName = fontEntry.fullName;
            preview.weightLabel = fontEntry.weightLabel;
            preview.size = fontEntry.file.extraSize;
            preview.path = fontEntry.file.getParentPath();
            // Rows take the activity's current fontSize at bind time, so a zoom change shows as
            // rows are bound again. The line height is 7% larger than the text size; for example,
            // 16 gives 17.
            preview.textSize = fontSize;
            preview.lineHeight = (int) (preview.textSize * 1.07f);
            if (preview.path != null) {
                // The path line is drawn at four fifths of the text size using integer division,
                // for example 16 gives 12. It is laid out with a width of 30 dip.
                preview.pathPaint.setTextSize(preview.textSize * 4 / 5);
                preview.pathLayout = LayoutUtils.makeLayout(preview.path, preview.pathPaint, SizeUtils.dip * 30, false);
            }
            // relayout only when the computed preview height changes
            int height = preview.lineHeight + preview.textSize * 5 + preview.padding * 8 + (preview.pathLayout != null ? preview.pathLayout.getHeight() : 0);
            if (preview.viewHeight != height) {
                preview.viewHeight = height;
                preview.halfHeight = preview.viewHeight / 2;
                preview.requestLayout();
            }
            return convertView;
        }

        final class ViewHolder {
            FontPreviewView view;
        }
    }

}
