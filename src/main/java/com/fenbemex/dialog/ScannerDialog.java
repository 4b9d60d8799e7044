/*
 * Dialog that runs one or more background scanner threads and lists what they find. Scanners
 * report through a single BaseScanner.Listener from their own threads. Each result is stored in
 * its scanner's results list at once, while adapter updates and listener callbacks are posted to
 * the handler. The OK button is disabled during a scan and, once the scan ends, restarts every
 * scanner. When saveResults is set, results are loaded from settings on creation, and dismiss
 * writes them back, encrypted, before interrupting the scanners.
 */
package com.fenbemex.dialog;

import app.util.DebugLog;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import crypto.Crypto;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.resources.UriDatabase;
import com.fenbemex.scanner.AnalyzeScanner;
import com.fenbemex.scanner.BaseScanner;
import com.fenbemex.scanner.BluetoothScanner;
import com.fenbemex.scanner.DeviceScanner;
import com.fenbemex.scanner.DuplicateScanner;
import com.fenbemex.scanner.SubnetScanner;
import com.fenbemex.scanner.TagScanner;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;
import com.fenbemex.widgets.MiDraggableListView;

import java.util.ArrayList;
import java.util.List;

public final class ScannerDialog extends FormDialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /**
     * Handler from AppImpl that scanner callbacks post to, so adapter, view and listener work
     * leaves the scanner threads.
     */
    private final Handler handler = AppImpl.getHandler();
    private final TextView messageView;
    /**
     * One scanner per class given to the constructor, in that order; startScanners swaps in new
     * instances, so entries change identity between scans.
     */
    final List<BaseScanner> scanners = new ArrayList<>();
    /**
     * True from startScanners until the next setScanning(false); stopScanners interrupts only
     * while it is set.
     */
    private boolean scanning;
    private boolean saveResults;
    /**
     * Constructor arguments handed to each scanner by createScanner, kept so restarted scanners
     * get the same ones.
     */
    private Object[] scannerArgs;
    private MiCircleView progressView;
    TextView emptyView;
    public MenuItemAdapter<ListItem> resultAdapter;
    public ScanListener listener;
    private final BaseScanner.Listener scannerListener = new BaseScanner.Listener() {
        // Finish calls seen so far in the current round, plus one; it is reset after the last
        // scanner reports.
        private int count = 1;

        @Override
        public final void onFinished(final BaseScanner scanner) {
            // Only report once every scanner has finished
            synchronized (this) {
                // With three scanners, the first two finishes raise count from 1 to 3 and return;
                // the third sees 3, which is not less than 3, resets it to 1 and posts the report.
                if (this.count < scanners.size()) {
                    this.count++;
                    return;
                }
                this.count = 1;
            }
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Also restores the refresh label, re-enables OK and updates the empty view.
                    setScanning(false);
                    // A group's label changes on the scanner's thread after its row may be drawn
                    resultAdapter.notifyDataSetChanged();
                    DebugLog.logDebugTag("ScannerDialog", scanner.getName() + " Finished");
                    if (listener != null) {
                        scanner.results.size();
                        listener.onScanFinished(ScannerDialog.this);
                    }
                }
            });
        }

        @Override
        public final void onItemFound(final BaseScanner scanner, final ListItem result, final int index) {
            // Results come in from scanner threads and join the scanner's results at once, since
            // it looks them up for the next file (a group of a third duplicate); the list update
            // is posted to the handler thread. A negative index appends.
            for (BaseScanner other : scanners) {
                // Matched by thread id, so only the list entry that is this very scanner instance
                // receives the result.
                if (other.getId() == scanner.getId()) {
                    // Locked on the list itself, as removeResult and dismiss do, since those run
                    // on another thread.
                    synchronized (other.results) {
                        if (index >= 0) {
                            other.results.add(index, result);
                        } else {
                            other.results.add(result);
                        }
                    }
                }
            }
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    resultAdapter.add(result);
                }
            });
        }

        @Override
        public final void onPath(final String message) {
            // Messages from a scanner go to the listener's onScanError on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (listener != null) {
                        listener.onScanError(ScannerDialog.this, message);
                    }
                }
            });
        }
    };
    /**
     * When true, choosing a result closes the dialog after the listener is told.
     */
    public boolean dismissOnItemClick = true;
    /** When false, Back leaves the dialog open. */
    public boolean dismissOnBack = true;
    /** When false, show() lists the results without starting a scan; the refresh button starts one. */
    private boolean autoScan = true;

    /**
     * Callbacks run on the handler's thread; onResultFound fires when a row is clicked, not when a
     * scanner finds the result.
     */
    public interface ScanListener {
        void onResultFound(ScannerDialog scanDialog, ListItem result, int index);

        void onScanError(ScannerDialog scan, String message);

        void onScanFinished(ScannerDialog scan);
    }

    /**
     * Same as the full constructor with saveResults true.
     */
    public ScannerDialog(Context context, String title, String emptyText, Class<?>[] scannerClasses, ScanListener listener, Object... scannerArgs) {
        this(context, title, emptyText, scannerClasses, true, listener, scannerArgs);
    }

    /**
     * scannerArgs must match what createScanner casts for each class. With no scanner classes, the
     * dialog dismisses itself at once and skips setting up its views and listener.
     */
    public ScannerDialog(Context context, String title, String emptyText, Class<?>[] scannerClasses, boolean saveResults, ScanListener listener, Object... scannerArgs) {
        super(context, true);
        setContentView(R.layout.dialog_browse);
        super.setTitleText(title);
        this.messageView = (TextView) findViewById(R.id.txt_message);
        this.messageView.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_SECONDARY"));
        this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.secondaryTextSize);
        this.saveResults = saveResults;
        this.scannerArgs = scannerArgs;
        int length = scannerClasses.length;
        for (int i = 0; i < length; i++) {
            this.scanners.add(createScanner(scannerClasses[i]));
        }
        if (this.scanners.size() <= 0) {
            dismiss();
        } else {
            this.progressView = (MiCircleView) findViewById(R.id.dialog_progress);
            this.emptyView = (TextView) findViewById(R.id.dialog_empty_view);
            this.emptyView.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
            this.emptyView.setText(emptyText);
            // Starts with the stop text; setScanning replaces it with refresh on each call.
            setOkText(ResourceHelper.getString(R.string.stop_x, ""));
            MiDraggableListView list = (MiDraggableListView) findViewById(R.id.list_alert);
            list.setDivider(Theme.getDrawable(R.drawable.popup_list_divider, true));
            list.setVisibility(View.VISIBLE);
            list.setOnItemClickListener(this);
            list.setOnItemLongClickListener(this);
            this.resultAdapter = new MenuItemAdapter<>(this.activity, new ArrayList<>(), 0, 0);
            this.resultAdapter.itemWidth = SizeUtils.size10 * 8;
            list.setAdapter(this.resultAdapter);
            list.dragLocked = true;
            list.setOnItemClickListener(this);
            // Saved results go straight into the adapter, so show skips the automatic scan when
            // any were loaded.
            if (this.saveResults) {
                for (BaseScanner s : this.scanners) {
                    s.loadResults(this.resultAdapter);
                }
            }
            this.listener = listener;
        }
    }

    /**
     * Index 0 of scannerArgs is a String for the subnet, duplicate and analyze scanners;
     * TagScanner needs a String[], a Boolean and a Long at 0 to 2. A missing or mistyped argument
     * fails with the usual cast or index exception, and any other class throws
     * IllegalArgumentException.
     */
    private BaseScanner createScanner(Class<?> scannerClass) {
        BaseScanner s;
        if (scannerClass == SubnetScanner.class) {
            s = new SubnetScanner(this.scannerListener, (String) this.scannerArgs[0]);
        } else if (scannerClass == DeviceScanner.class) {
            s = new DeviceScanner(this.scannerListener);
        } else if (scannerClass == BluetoothScanner.class) {
            s = new BluetoothScanner(this.scannerListener);
        } else if (scannerClass == DuplicateScanner.class) {
            s = new DuplicateScanner(this.scannerListener, (String) this.scannerArgs[0]);
        } else if (scannerClass == AnalyzeScanner.class) {
            s = new AnalyzeScanner(this.scannerListener, (String) this.scannerArgs[0]);
        } else if (scannerClass == TagScanner.class) {
            s = new TagScanner(this.scannerListener, (String[]) this.scannerArgs[0], (Boolean) this.scannerArgs[1], (Long) this.scannerArgs[2]);
        } else {
            throw new IllegalArgumentException("Unknown Scanner!");
        }
        // The thread name is set to the scanner's tag, which the finish log prints through
        // getName.
        s.setName(s.getTag());
        return s;
    }

    /**
     * Interrupts only threads not already interrupted, and does nothing when no scan is running.
     */
    private void stopScanners() {
        if (this.scanning) {
            for (BaseScanner s : this.scanners) {
                if (!s.isInterrupted()) {
                    s.interrupt();
                }
            }
            setScanning(false);
        }
    }

    /**
     * Clears the results and starts every scanner. A scanner thread that already ran
     * cannot start again, so it gets a fresh instance, which takes its place in scanners (where
     * its results are kept and looked up).
     */
    private void startScanners() {
        this.resultAdapter.clear();
        this.resultAdapter.notifyDataSetChanged();
        setScanning(true);
        for (int i = 0; i < this.scanners.size(); i++) {
            BaseScanner a2 = this.scanners.get(i);
            // Example: after a finished scan the thread is TERMINATED, so the next refresh starts
            // a new instance; a thread still in NEW is started as is.
            if (a2.getState() != Thread.State.NEW) {
                a2 = createScanner(a2.getClass());
                this.scanners.set(i, a2);
            }
            a2.start();
        }
    }

    private void setScanning(final boolean scanning) {
        this.progressView.setVisibility(scanning ? View.VISIBLE : View.GONE);
        if (scanning) {
            this.progressView.start();
        } else {
            this.progressView.stop();
        }
        this.scanning = scanning;
        // OK stays disabled for the whole scan, so refresh cannot start a second round on top of a
        // running one.
        this.okButton.setEnabled(!scanning);
        this.okButton.setText(ResourceHelper.getText(R.string.refresh).toUpperCase());
        // Posted rather than run inline, so it runs after the adapter adds already queued on the
        // handler and sees their results.
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                emptyView.setVisibility((!scanning && resultAdapter.isEmpty()) ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Removes the result from every scanner's stored results, the lists that dismiss saves; the
     * adapter row is left for the caller.
     */
    public final void removeResult(ListItem result) {
        for (BaseScanner scanner : this.scanners) {
            List list = scanner.results;
            synchronized (scanner.results) {
                list.remove(result);
            }
        }
    }

    public final void showMessage(String message) {
        // Null or empty text hides the message line; anything else shows it.
        if (TextUtils.isEmpty(message)) {
            if (this.messageView.getVisibility() == View.VISIBLE) {
                this.messageView.setVisibility(View.GONE);
            }
            return;
        }
        this.messageView.setText(message);
        if (this.messageView.getVisibility() != View.VISIBLE) {
            this.messageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onVisibilityChanged(boolean show) {
        // The flag lives on the activity, so isShowBlocked and show can use it to keep a second
        // scanner dialog from opening.
        this.activity.scannerDialogShown = show;
    }

    @Override
    public final boolean isShowBlocked() {
        return this.activity.scannerDialogShown;
    }

    @Override
    public final void dismiss() {
        String out;
        DebugLog.logDebugTag("ScannerDialog", "Stopped.");
        // Each scanner's results are saved under its own tag in settings; an empty list stores an
        // empty string.
        if (this.saveResults) {
            for (BaseScanner s : this.scanners) {
                synchronized (s.results) {
                    if (s.results.isEmpty()) {
                        AppImpl.settings.setCustomKey(s.getTag(), "");
                    } else {
                        out = "";
                        for (ListItem result : s.results) {
                            CharSequence label = result.getLabel();
                            CharSequence description = result.getDescription();
                            String data = "";
                            Object[] dataItems = result.data;
                            if (dataItems != null) {
                                for (int i = 0; i < dataItems.length; i++) {
                                    // Data items are joined by @MiX@; a null item becomes the text
                                    // null.
                                    data = new StringBuilder(String.valueOf(data)).append(dataItems[i]).toString();
                                    if (i < dataItems.length - 1) {
                                        data = new StringBuilder(String.valueOf(data)).append("@MiX@").toString();
                                    }
                                }
                            }
                            // Record format is label!MiX!description!MiX!data#MiX#; for example,
                            // label A, description B and data {x, y} give
                            // A!MiX!B!MiX!x@MiX@y#MiX#.
                            out = out + label + "!MiX!" + description + "!MiX!" + data + "#MiX#";
                        }
                        // The joined records are encrypted with the key from Crypto before saving.
                        AppImpl.settings.setCustomKey(s.getTag(), UriDatabase.encryptValue(out, Crypto.getKey()));
                    }
                }
            }
        }
        // Saving comes first and holds each list's lock, so a scanner adding a result waits until
        // that list is written; the threads are interrupted only after that.
        stopScanners();
        super.dismiss();
    }

    public final void setAutoScan(boolean autoScan) {
        this.autoScan = autoScan;
    }

    @Override
    public final void onBackPressed() {
        if (this.dismissOnBack) {
            super.onBackPressed();
        }
    }

    /**
     * Linear search of the adapter's rows by item id; returns null when none match.
     */
    public final ListItem findResultById(int id) {
        for (ListItem item : this.resultAdapter.items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.ok) {
            // Refresh restarts all scanners with cleared results.
            startScanners();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (this.listener != null) {
            // pos is the row position in the list, passed on as the index.
            this.listener.onResultFound(this, (ListItem) parent.getItemAtPosition(pos), pos);
        }
        if (this.dismissOnItemClick) {
            dismiss();
        }
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        if (this.listener != null) {
            parent.getItemAtPosition(pos);
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public final void show() {
        // Skipped when another scanner dialog is flagged as shown, unless forceShow is set.
        if (this.activity.scannerDialogShown && !this.forceShow) {
            return;
        }
        super.show();
        // Scans automatically only when autoScan is on and no saved results were loaded; otherwise
        // it shows the list idle with the refresh button.
        if (this.autoScan && this.resultAdapter.isEmpty()) {
            startScanners();
        } else {
            setScanning(false);
        }
    }
}
