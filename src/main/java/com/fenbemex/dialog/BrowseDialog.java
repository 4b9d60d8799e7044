/*
 * Shows a file picker dialog that lists one directory at a time and lets the user open folders,
 * pick one file or, when selectable, long-press to select several. Each navigateTo interrupts the
 * previous loader, clears the list and starts a WorkerThread running LoadRunnable, which reads
 * currentPath through fileSource and posts ShowProgressRunnable, ShowListRunnable and
 * HideProgressRunnable back to the shared handler. The items list is shared between those posted
 * tasks and the click handlers, and they read and change it under its own lock. The bookmarks
 * combo, through BookmarkClickListener, jumps to another root, and the back key leaves selection
 * mode, goes up a level or closes after two presses at a storage root.
 */
package com.fenbemex.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.NaturalOrderComparator;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.NavigationHub;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class BrowseDialog extends ListDialog implements DialogInterface.OnKeyListener {
    /**
     * Static, so every instance shares it: navigateTo overwrites it with each path visited, so it
     * holds the last path any dialog opened.
     */
    public static String defaultPath = Storages.getExternalStoragePath();
    /**
     * When true, FileCollector keeps only remote entries and ShowListRunnable never shows the
     * empty notice.
     */
    final boolean multiSelect;
    public CloudService fileSource;
    public String currentPath;
    public SelectionListener selectionListener;
    final Handler handler;
    /**
     * Entries shown in the list; the loader's results, clearing and click lookups all synchronize
     * on this list.
     */
    final List<ListItem> items;
    final Drawable folderIcon;
    /**
     * Insertion ordered, so onSelectionConfirmed gets files in the order they were picked.
     */
    private final LinkedHashSet<FileInfo> selected;
    private final boolean selectable;
    private final Drawable checkIcon;
    TextView emptyView;
    final Comparator<ListItem> sorter;
    List<String> extensionFilter;
    private boolean selectionMode;
    private boolean atStorageRoot;
    /**
     * Set by the first back press at a storage root and cleared by every navigateTo, so the exit
     * warning is shown again after moving.
     */
    private boolean exitPending;
    /**
     * Thread of the most recent load; older threads are interrupted, not joined.
     */
    private WorkerThread loader;
    MiCircleView progressView;

    public BrowseDialog(final Context activity, String title, String initialPath, boolean multiple, boolean selectable, List<String> extensionFilter) {
        super(activity, title, initialPath, R.layout.dialog_browse);
        this.handler = AppImpl.getHandler();
        this.selected = new LinkedHashSet<>();
        this.items = new ArrayList<>();
        this.folderIcon = Theme.loadDrawable(R.drawable.icon_folder, false, true);
        this.checkIcon = Theme.getDrawable(R.drawable.btn_check_on, false);
        findViewById(R.id.items_holder).setVisibility(View.VISIBLE);
        this.dismissOnOk = false;
        this.dismissOnItemClick = false;
        this.setCancelVisible(true);
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setOnKeyListener(this);
        multiSelect = multiple;
        this.selectable = selectable;
        this.extensionFilter = extensionFilter;
        NaturalOrderComparator collator = new NaturalOrderComparator(Locale.ENGLISH);
        // Folders first, then by name
        this.sorter = new Comparator<ListItem>() {
            FileInfo file1;
            FileInfo file2;

            @Override
            public int compare(ListItem lhs, ListItem rhs) {
                this.file1 = (FileInfo) lhs.getData(0);
                this.file2 = (FileInfo) rhs.getData(0);
                // Entries with the remote flag sort before the rest; equal flags fall back to
                // collator.compareStrings on lower-cased names, so letter case does not change the
                // order.
                return this.file1.remote != this.file2.remote ? (this.file1.remote ? -1 : 1) : collator.compareStrings(this.file1.getLowerName(), this.file2.getLowerName());
            }
        };
        this.emptyView = (TextView) this.findViewById(R.id.dialog_empty_view);
        this.emptyView.setText(ResourceHelper.getText(R.string.no_item));
        this.progressView = (MiCircleView) this.findViewById(R.id.dialog_progress);
        String startPath = initialPath;

        // Without bookmarks no root can be chosen, so the dialog shows a toast, dismisses itself
        // and returns before the list adapter is set or any load starts.
        List<ListItem> bookmarks = NavigationHub.getBookmarkItems(false, false, false);
        if (bookmarks.size() == 0) {
            AppUtils.showToast(this.activity, Integer.valueOf(R.string.no_item));
            this.dismiss();
            return;
        }

        int bookmarkIndex = -1;
        // getStorageForPath must return a storage for initialPath, since its path is read directly
        // below. The first bookmark that starts with that storage path is selected; storage
        // /mnt/sd with bookmarks /data and /mnt/sd/Music gives index 1 and keeps initialPath.
        Storages.Storage storage = AppImpl.storages.getStorageForPath(startPath);
        for (int i = 0; i < bookmarks.size(); i++) {
            if (((String) bookmarks.get(i).getData(0)).startsWith(storage.path)) {
                bookmarkIndex = i;
                break;
            }
        }

        // No bookmark lies on the starting storage, so the first bookmark is selected and becomes
        // the start path, /data in the example above.
        if (bookmarkIndex < 0) {
            bookmarkIndex = 0;
            startPath = (String) bookmarks.get(0).getData(0);
        }

        AdapterView.OnItemClickListener bookmarkListener = new BookmarkClickListener(this, bookmarks);
        this.addComboWithItems(R.string.bookmarks, bookmarkIndex, bookmarks.toArray(new Object[bookmarks.size()]), -1, bookmarkListener, true);
        // Positions passed to these handlers index into items and are read under its lock through
        // itemAt.
        this.setListAdapter(this.items, new ItemListener() {
            private boolean isSelected(FileInfo file) {
                return selected.contains(file);
            }

            private ListItem itemAt(int position) {
                ListItem item;
                synchronized (items) {
                    item = items.get(position);
                }
                return item;
            }

            @Override
            public final void onItemClicked(View view, int pos) {
                ListItem item = this.itemAt(pos);
                FileInfo file = (FileInfo) item.getData(0);
                // In selection mode a click only toggles the item. Outside it, remote entries are
                // opened as folders and other entries are reported to selectionListener, if one is
                // set.
                if (selectionMode) {
                    if (this.isSelected(file)) {
                        setItemSelected(item, false);
                    } else {
                        setItemSelected(item, true);
                    }
                    refreshViews();
                } else if (file.remote) {
                    navigateTo(file.path);
                } else if (selectionListener != null) {
                    selectionListener.onItemSelected(file);
                }
            }

            @Override
            public final boolean onItemLongClicked(int position) {
                // A long-press starts selection mode only when the dialog is selectable. It
                // returns true only when this press newly selected the item; pressing an item that
                // is already selected returns false.
                if (selectable) {
                    selectionMode = true;
                    ListItem item = this.itemAt(position);
                    FileInfo info = (FileInfo) item.getData(0);
                    if (!this.isSelected(info)) {
                        setItemSelected(item, true);
                        refreshViews();
                        return true;
                    }
                }
                return false;
            }
        }, R.dimen.popup_item_height, null, 0, 0, true, SizeUtils.size10 * 3, true);
        // Loading starts last, after the adapter is set, because ShowListRunnable later notifies
        // it and scrolls listView.
        this.navigateTo(startPath);
    }

    /**
     * Calls setVisibility only when the state differs; hiding uses GONE, so the view takes no
     * space.
     */
    static void setVisibleIf(View v, boolean show) {
        if (show && v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        } else if (!show && v.getVisibility() != View.GONE) {
            v.setVisibility(View.GONE);
        }

    }

    /**
     * Adds or removes the item's FileInfo in selected and gives the row the check icon or no icon.
     * Removing the last selected file also ends selection mode, so deselecting every item by
     * tapping leaves the mode on its own.
     */
    private void setItemSelected(ListItem item, boolean select) {
        if (select) {
            selected.add((FileInfo) item.getData(0));
        } else {
            selected.remove(item.getData(0));
        }

        if (selected.size() == 0) {
            selectionMode = false;
        }

        item.icon = select ? checkIcon : null;
        item.checked = select;
    }

    /**
     * Redraws the visible rows, because icon and checked changed on existing items, then notifies
     * the adapter.
     */
    private void refreshViews() {
        listView.invalidateViews();
        notifyAdapterChanged();
    }

    /**
     * currentPath and fileSource are set before the new loader starts, because LoadRunnable reads
     * both from this dialog. An older loader checks its interrupt flag before posting, so its list
     * is dropped if the interrupt arrives before that check.
     */
    public final void navigateTo(String path) {
        if (this.loader != null && !loader.isInterrupted()) {
            loader.interrupt();
        }

        this.clearItems();
        setVisibleIf(this.emptyView, false);
        // Selection does not carry across folders: selected files are forgotten on each move.
        this.selected.clear();
        this.exitPending = false;
        this.currentPath = path;
        // atStorageRoot is true when the path is itself a storage root, and the back key goes up only
        // while it is false.
        this.atStorageRoot = AppImpl.storages.getStorageFor(path) != null;
        this.fileSource = ArchiveResolver.resolve(path, true);
        defaultPath = path;
        // Prefixed with a line break so the path starts on its own line.
        this.setMessage((CharSequence) ("\n" + this.currentPath), false);
        this.loader = new WorkerThread(new LoadRunnable(this));
        this.loader.start();
    }

    @Override
    public final void onVisibilityChanged(boolean isVisible) {
        // Keeps visibility in the activity's showBlocked flag, which isShowBlocked reads back.
        this.activity.showBlocked = isVisible;
    }

    @Override
    public final boolean isShowBlocked() {
        return this.activity.showBlocked;
    }

    final void clearItems() {
        // Locked so a posted ShowListRunnable cannot refill the list partway through the clear.
        synchronized (this.items) {
            this.items.clear();
            this.notifyAdapterChanged();
        }

    }

    @Override
    public final void onClick(View v) {
        // super.onClick runs first. The selection is then reported only if the dialog is
        // selectable and has a listener, even when nothing is selected.
        super.onClick(v);
        if (selectionListener != null && selectable) {
            selectionListener.onSelectionConfirmed(selected);
        }

    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Handling order: leave selection mode, go up a
        // level, warn once, then close on the second press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            AppUtils.cancelToast();
            // Every branch consumes the key. Leaving selection mode clears selected and unmarks
            // every row under the items lock.
            if (selectionMode) {
                selectionMode = false;
                selected.clear();
                synchronized (items) {
                    for (ListItem l : items) {
                        setItemSelected(l, false);
                    }
                }
                refreshViews();
                return true;
            } else if (!atStorageRoot) {
                // Moves to the parent of currentPath; repeated presses climb until navigateTo
                // lands on a storage root.
                navigateTo(AppUtils.getParentPath(currentPath));
                return true;
            } else if (!exitPending) {
                exitPending = true;
                AppUtils.showToast(activity, Integer.valueOf(R.string.exit_twice));
                return true;
            } else {
                dismiss();
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public final void show() {
        // Width is 43 times SizeUtils.size10, capped at the screen width: with size10 at 30 and a
        // screen 1080 wide, 1290 is capped to 1080. It is set before super.show() so the window
        // uses it when first shown.
        getWindow().getAttributes().width = Math.min(SizeUtils.size10 * 43, AppImpl.getScreenSize().x);
        getWindow().getAttributes().height = -1;
        super.show();
    }

    /**
     * Callbacks for the dialog's owner: onItemSelected for a plain click on a non-remote entry,
     * and onSelectionConfirmed when OK is pressed on a selectable dialog.
     */
    public interface SelectionListener {
        void onItemSelected(FileInfo file);

        void onSelectionConfirmed(Set<FileInfo> files);
    }
}
