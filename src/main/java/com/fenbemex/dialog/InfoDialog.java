/*
 * Shows a paged dialog of file details, with one page per FileInfo item, and builds each page only
 * when the pager asks for it. The first page to be created sets the header. It also starts a
 * background size scan for its own item and a second scan that totals all items. Both scans write
 * into shared fields (totalSizeText, totalUsedText and the current size views), so pages built
 * later can show the results. Selecting a page updates currentItem at once and rebinds its size
 * views after a delay. Clicks on link-styled values start navigation or editing dialogs that act
 * on currentItem. Pager layout is held off through allowLayout and released in one debounced
 * re-layout.
 */
package com.fenbemex.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.util.AppUtils;
import app.util.DateTimePicker;
import app.util.DebugLog;
import app.util.FolderSizeTask;
import app.util.ImageUtils;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.NavigationHub;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Serves as the click listener for every link-styled value on its pages and as the page-change
 * listener of its pager. Clicks on ids it does not handle fall through to FormDialog.
 */
public final class InfoDialog extends FormDialog implements View.OnClickListener, MiViewPager.OnPageChangeListener {
    private final String tag = "InfoDialog";
    /**
     * The delayed refresh and relayout runnables are posted to and removed from this one handler,
     * which is what lets a repeated request replace a pending one.
     */
    private final Handler handler = AppImpl.getHandler();
    /**
     * The primary colour is applied to whole pages; the secondary colour then overrides the value
     * column of each table row.
     */
    private final int primaryColor = Theme.getColorOrBlack("TEXT_POPUP_PRIMARY");
    private final int secondaryColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
    /**
     * Each label is resolved once per dialog with a colon appended; the hashes, folder, unknown
     * and computing texts get no colon.
     */
    private final String locationLabel = ResourceHelper.getText(R.string.path) + ":";
    private final String sizeLabel = ResourceHelper.getText(R.string.size) + ":";
    private final String usedLabel = ResourceHelper.getText(R.string.used) + ":";
    private final String totalSizeLabel = ResourceHelper.getText(R.string.total_size) + ":";
    private final String totalUsedLabel = ResourceHelper.getText(R.string.total_used) + ":";
    private final String modifiedLabel = ResourceHelper.getText(R.string.modified) + ":";
    private final String typeLabel = ResourceHelper.getText(R.string.type) + ":";
    private final String hiddenLabel = ResourceHelper.getText(R.string.hidden) + ":";
    private final String ownerLabel = ResourceHelper.getText(R.string.perm_owner) + ":";
    private final String groupLabel = ResourceHelper.getText(R.string.perm_group) + ":";
    private final String permissionLabel = ResourceHelper.getText(R.string.permissions) + ":";
    private final String linkToLabel = ResourceHelper.getText(R.string.linked_to) + ":";
    private final String metadataLabel = ResourceHelper.getText(R.string.metadata) + ":";
    private final String hashesLabel = ResourceHelper.getText(R.string.hashes).toUpperCase();
    private final String folderLabel = ResourceHelper.getText(R.string.folder);
    private final String unknownLabel = ResourceHelper.getText(R.string.unknown);
    private final String computingLabel = ResourceHelper.getText(R.string.computing);
    // Dates at or below this value are treated as unset
    private final long minDate = 5 * 60 * 60 * 1000;
    /**
     * May be null, in which case location and link clicks do nothing.
     */
    private final NavigationHub navigator;

    /**
     * Index of the selected page; it starts at 0 because the first created page is treated as the
     * shown one.
     */
    private int currentPosition = 0;
    /**
     * Page whose size views refreshRunnable last rebound; -1 matches no page.
     */
    private int lastPosition = -1;
    private InfoPagerAdapter adapter;
    private MiViewPager pager;
    /**
     * True when more than one item was given; only then are the total size and total used rows
     * shown.
     */
    private boolean multipleItems;
    /**
     * Set when the first page is created, so the one-time header, size and totals setup runs only
     * once.
     */
    private boolean pagerReady;

    /**
     * Shared with the scan listeners: these point at the views of the page last bound, so total
     * results land there.
     */
    TextView totalSizeView;
    /**
     * Scan for the selected remote item; it is interrupted and replaced whenever size views are
     * rebound.
     */
    WorkerThread sizeThread;
    WorkerThread listThread;
    /**
     * Latest totals text, cached so that pages created after a scan update can show it at once.
     */
    String totalUsedText;
    String totalSizeText;
    TextView totalUsedView;

    /**
     * Reassigned by every page created, so it holds the view of the most recently inflated page.
     */
    private TextView modifiedView;
    /**
     * Item of the selected page; it is replaced after a permission change.
     */
    FileInfo currentItem;

    /**
     * The items list must not be empty, since item 0 is read directly; the same list object is
     * handed to the adapter.
     */
    public InfoDialog(Context context, NavigationHub navigator, List<FileInfo> items) {
        super(context, true);
        setContentView(R.layout.dialog_info);
        this.navigator = navigator;
        // Width is the smaller of screen width and 360 dp, e.g. 720 px when the screen is 720 px
        // wide and 360 dp converts to 1080 px.
        findViewById(R.id.dialog_view).setLayoutParams(new FrameLayout.LayoutParams(Math.min(AppImpl.getScreenSize().x, SizeUtils.dpToPx(360.0F)), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The plain-name title is a placeholder until updateHeader runs for the first created
        // page.
        currentItem = items.get(0);
        multipleItems = items.size() > 1;
        setTitleText(currentItem.getName());
        setCancelVisible(false);
        if (Theme.dialogCloseInHeader) {
            setOkVisible(false);
        }
        setOnDismissListener(new InfoDialogDismissListener(this));
        // The content container must be a MiViewPager, or this cast throws.
        pager = (MiViewPager) contentContainer;
        pager.setOnPageChangeListener(this);
        pager.setOffscreenPageLimit(1);
        adapter = new InfoPagerAdapter(items);
        pager.setAdapter(adapter);
        pager.setPageMargin(SizeUtils.size10 * 2);
        pager.setPadding(0, 0, 0, 0);
    }

    // Reloads the item with owner and permission details where the provider allows it
    public static FileInfo loadFullInfo(FileInfo item) {
        if (!item.provider.supportsSharing()) {
            if (!item.provider.supportsSearch()) {
                FileInfo fi = item.directory ? RootHelper.getInstance().statFile(new File(item.path), true, true) : item.provider.getItemMetadata(item.path);
                item = fi == null ? item : fi;
            }
        }
        return item;
    }

    /**
     * A customName takes precedence over the display name derived from the path, and the subtitle
     * is cleared.
     */
    private void updateHeader() {
        String path = currentItem.customName != null ? currentItem.customName : NavigationHub.getDisplayName(currentItem.path);
        setTitleWithSubtitle(path, null);
        setHeaderIcon(currentItem);
    }

    // Rebinds the size views of the current page once the selected page has changed
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Comparing with lastPosition makes a run for a page that has already been rebound do
            // nothing.
            if (lastPosition != currentPosition) {
                lastPosition = currentPosition;
                updateSizeViews(pager.currentView, currentItem);
                scheduleRelayout();
            }
        }
    };

    /**
     * Repoints the shared total views at this page and refills them from the cached text. For a
     * remote item without an alias path, it then starts a per-item size scan that writes into this
     * page's own size views. Local items keep the sizes set when their page was created.
     */
    private void updateSizeViews(View view, FileInfo item) {
        totalSizeView = view.findViewById(R.id.info_total_size);
        totalSizeView.setText(totalSizeText);

        totalUsedView = view.findViewById(R.id.info_total_used);
        totalUsedView.setText(totalUsedText);

        final TextView sizeView = view.findViewById(R.id.info_size);
        final TextView usedView = view.findViewById(R.id.info_used);

        // Remote items with an alias path had their size rows hidden at page creation, so no scan
        // is started for them.
        if (item.remote && item.aliasPath.length() <= 0) {
            Set<FileInfo> set = new HashSet<>();
            set.add(item);
            // Interrupts any earlier per-item scan before replacing it, so only the newest scan
            // keeps running.
            if (sizeThread != null && !sizeThread.isInterrupted()) {
                sizeThread.interrupt();
            }
            // Captured so the error log names the thread that started the scan rather than the
            // worker.
            final Thread sizeCreator = Thread.currentThread();

            // The listener holds this page's sizeView and usedView as finals, so late results
            // still go to the page that started the scan.
            sizeThread = new WorkerThread(new FolderSizeTask(set, true, new FolderSizeTask.ScanListener() {
                @Override
                public void onEntry(String size, String used, String extra) {
                    setTexts(size, used, extra, true);
                }

                @Override
                public void onNotice(String size, String used, String extra) {
                    setTexts(size, used, extra, false);
                    scheduleRelayout();
                }

                @Override
                public void onError(Throwable error) {
                    // Interruptions come from replacing the scan, so they are not logged.
                    if (!(error instanceof InterruptedException)) {
                        DebugLog.logErrorFormat(tag, sizeCreator.getName(),
                                PathUtils.getErrorMessage(error));
                    }
                }

                private void setTexts(String size, String used, String extra, boolean running) {
                    // onEntry texts end with an ellipsis and onNotice texts do not, e.g. size "1
                    // MB", extra "3 files", running true gives "1 MB\n3 files…".
                    sizeView.setText(size + (extra.length() > 0 ? "\n" + extra : "") + (running ? "…" : ""));
                    usedView.setText(used);
                }
            }), "SIZE_" + System.nanoTime());
            sizeThread.start();
        }
    }

    // Forces a single re-layout of the pager
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            // allowLayout is set to true only around this single request and cleared again right
            // after it.
            pager.allowLayout = true;
            pager.requestLayout();
            pager.allowLayout = false;
        }
    };

    /**
     * Removing any pending run before posting debounces the call: calls at 0, 40 and 90 ms produce
     * one re-layout at about 190 ms.
     */
    final void scheduleRelayout() {
        handler.removeCallbacks(layoutRunnable);
        handler.postDelayed(layoutRunnable, 100);
    }

    @Override
    public boolean isShowBlocked() {
        // Reports the activity's showBlocked flag, which onVisibilityChanged keeps equal to this
        // dialog's shown state.
        return activity.showBlocked;
    }

    @Override
    public void onVisibilityChanged(boolean shown) {
        activity.showBlocked = shown;
    }

    /**
     * The id chooses between owner and group. Both use the same list taken from RootHelper's user
     * map, and the chosen entry's id serves as either uid or gid.
     */
    private void showOwnerGroupPicker(final int id) {
        // Captured when the picker opens, so the adapter slot and page updated later are those of
        // that position.
        final int position = currentPosition;
        final boolean isOwner = id == R.id.info_owner;
        final List<ListItem> items = new ArrayList<>(RootHelper.getInstance().getUserMap().values());
        final ListDialog dialog = new ListDialog(activity, ResourceHelper.getText(isOwner ? R.string.perm_owner : R.string.perm_group), null);
        final CheckBox recursive;
        // The recursive checkbox is offered only for remote items on a FileSystemProvider;
        // otherwise the change is never recursive.
        if (currentItem.remote && currentItem.provider instanceof FileSystemProvider) {
            dialog.addCheckBoxWithMarginRes(R.string.recursive, SizeUtils.paddingTotal);
            recursive = dialog.findViewById(R.string.recursive);
        } else {
            recursive = null;
        }

        dialog.setList(items, new ListDialog.ItemListener() {
            @Override
            public void onItemClicked(View item, int index) {
                final int uid = items.get(index).id;
                // Clears any earlier toast before the provider call, which may take a while.
                AppUtils.cancelToast();
                boolean res;
                boolean r = recursive != null && recursive.isChecked();
                if (isOwner) {
                    res = currentItem.provider.setOwner(currentItem.path, uid, r);
                } else {
                    res = currentItem.provider.setGroup(currentItem.path, uid, r);
                }
                // Success is verified by re-reading: the provider call must return true, the
                // reloaded item must carry shareInfo, and its uid or gid must equal the chosen id.
                if (res) {
                    FileInfo full = loadFullInfo(currentItem);
                    res = full != null && full.shareInfo != null;
                    if (res) {
                        res = isOwner ? full.shareInfo.getUid() == uid : full.shareInfo.getGid() == uid;
                        if (res) {
                            currentItem.shareInfo = full.shareInfo;
                            currentItem.setPermissions(full.readable, full.writable);
                            adapter.items.set(position, currentItem);
                            // The page is found by the tag set when it was created; if that page
                            // is not currently built, only the adapter item is updated.
                            View page = pager.findViewWithTag("current_view_" + position);
                            if (page != null) {
                                TextView view = page.findViewById(id);
                                view.setText((isOwner ? currentItem.shareInfo.getOwnerName() + "  " + currentItem.shareInfo.getUid()
                                        : currentItem.shareInfo.getGroupName() + "  " + currentItem.shareInfo.getGid()) + "  >");
                            }

                            // shareInfo is cleared on the reloaded item before it is broadcast
                            // when NavigationHub does not know its path.
                            if (!NavigationHub.isKnownPath(full.path, false)) {
                                full.shareInfo = null;
                            }

                            full.visible = true;
                            MediaNotifier.broadcastAdded(full);
                            AppUtils.showToast(activity, R.string.done);
                        }
                    }
                }
                // Shows the overall outcome, so any failed step above ends in the failed toast.
                AppUtils.showToast(activity, res ? R.string.done : R.string.failed);
                dialog.dismiss();
            }
        }, false);

        // The item listener dismisses the picker itself, only after the change and its toast.
        dialog.dismissOnItemClick = false;
        dialog.setOkVisible(false).show();
    }

    @Override
    public void onPageSelected(int position) {
        // Reselecting the same page is ignored. The header updates immediately, while the size
        // rebind is re-posted with a 300 ms delay, so fast swiping rebinds only the final page.
        if (currentPosition != position) {
            currentPosition = position;
            currentItem = adapter.getItem(currentPosition);
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 300);
            updateHeader();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 schedules a re-layout; any other state clears allowLayout.
        if (state == 0) {
            scheduleRelayout();
        } else {
            pager.allowLayout = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.info_modified: {
                // The picker starts from currentItem.size when it exceeds minDate (18,000,000 ms,
                // five hours); otherwise it starts from now, e.g. a size of 0 opens at the current
                // time.
                long currentTime = currentItem.size > minDate ? currentItem.size : System.currentTimeMillis();
                final TextView dateView = (TextView) v;
                DateTimePicker.showDateTimePicker(activity, R.string.apply, currentTime, args -> {
                    try {
                        long time = (Long) args[0];
                        // Times below minDate and provider failures both end in the failed toast.
                        // The local field and text change only after updateSize returns true, and
                        // only that path returns true.
                        if (time >= minDate) {
                            boolean res = currentItem.provider.updateSize(currentItem, time, true);
                            if (res) {
                                currentItem.setSize(time);
                                dateView.setText(ResourceHelper.formatRelativeDate(time));
                                return true;
                            }
                        }
                        AppUtils.showToast(activity, R.string.failed);
                    } catch (Throwable e) {
                        DebugLog.logErrorFormat(tag, "DATE_TIME", PathUtils.getErrorMessage(e));
                        AppUtils.showToast(activity, R.string.failed);
                    }
                    return false;
                });
            }
            break;
            case R.id.info_location: {
                if (navigator == null) {
                    return;
                }

                navigator.hideNavigator();
                // Remote items navigate to their own path; local items navigate to their parent,
                // with the item path passed as the second argument.
                if (currentItem.remote) {
                    navigator.navigate(currentItem.path, null, false, false, true);
                } else {
                    navigator.navigate(currentItem.getParentPath(), currentItem.path, false, false, true);
                }
                dismiss();
                break;
            }
            case R.id.info_link_to: {
                if (navigator == null) {
                    return;
                }

                // Remote items navigate to their alias path; local items are opened through
                // openFileAndRefresh with a one-item selection.
                if (currentItem.remote) {
                    navigator.navigate(currentItem.aliasPath, null, false, false, true);
                } else {
                    Set<FileInfo> selection = new LinkedHashSet<>();
                    selection.add(currentItem);
                    navigator.openFileAndRefresh(null, selection, currentItem, false);
                }
                dismiss();
                break;
            }
            case R.id.info_permission: {
                // The dialog receives the whole item list, and a non-null result replaces
                // currentItem and rewrites the permission text of the current page.
                new PermissionDialog(activity, adapter.items, new PermissionDialog.PermissionCallback() {
                    @Override
                    public void onPermissionsChanged(FileInfo item) {
                        if (item != null) {
                            currentItem = item;
                            TextView view = pager.findViewWithTag("current_view_" + currentPosition).findViewById(R.id.info_permission);
                            // Characters 1 to 9 of the share name are shown, e.g. "-rwxr-xr-x"
                            // gives "rwxr-xr-x", followed by the parsed form.
                            view.setText(currentItem.getShareName().substring(1, 10) + "  " + RootHelper.parsePermissions(currentItem.getShareName()) + "  >");

                            currentItem.visible = true;
                            MediaNotifier.broadcastAdded(currentItem);
                        }
                    }
                }).show();
                break;
            }
            case R.id.info_hash_types: {
                new HashDialog(activity, currentItem, adapter.items, currentPosition).show();
                break;
            }
            case R.id.info_owner: {
                showOwnerGroupPicker(R.id.info_owner);
                break;
            }
            case R.id.info_group: {
                showOwnerGroupPicker(R.id.info_group);
                break;
            }
            default: {
                super.onClick(v);
                break;
            }
        }
    }

    /**
     * Builds one page per item on demand from the list passed to the dialog, replacing entries in
     * that list when fuller info is loaded.
     */
    final class InfoPagerAdapter extends android.a.c.f.m_2 {
        /**
         * The same list object given to the constructor; in-place replacements here are what
         * PermissionDialog and HashDialog receive.
         */
        final List<FileInfo> items;

        InfoPagerAdapter(List<FileInfo> items) {
            this.items = items;
        }

        public FileInfo getItem(int index) {
            // Returns null for any index outside 0 to count minus one, e.g. -1 or the list size.
            return index >= 0 && index < a() ? items.get(index) : null;
        }

        @Override
        public int a() {
            return items.size();
        }

        @Override
        public void b() {
        }

        @Override
        public boolean a(View view, Object object) {
            // Each page object returned by creation is the view itself, so equality of the view
            // and the object identifies the page.
            return view.equals(object);
        }

        @Override
        public int c() {
            return -2;
        }

        @Override
        public Object a(final ViewGroup collection, final int position) {
            ViewGroup layout = (ViewGroup) View.inflate(activity, R.layout.dialog_info_content, null);
            // The position tag lets the owner, group and permission handlers find this page later
            // with findViewWithTag.
            layout.setTag("current_view_" + position);
            FileInfo file = adapter.getItem(position);

            // Directories without a share name and outside fuse storage are reloaded, and the
            // fuller item is stored back in the list.
            if (file.directory && TextUtils.isEmpty(file.getShareName()) && !Storages.isFuseStorage(file.path)) {
                FileInfo fi = loadFullInfo(file);
                adapter.items.set(position, fi);
                file = fi;
            }

            // Layout stays blocked while the page is filled; the re-layout scheduled at the end
            // releases it.
            pager.allowLayout = false;
            setTextColorRecursive(layout, primaryColor);
            findTextView(layout, R.id.file_info_location, locationLabel);
            findTextView(layout, R.id.file_info_size, sizeLabel);
            findTextView(layout, R.id.file_info_used, usedLabel);
            findTextView(layout, R.id.file_info_total_size, totalSizeLabel);
            findTextView(layout, R.id.file_info_total_used, totalUsedLabel);
            findTextView(layout, R.id.file_info_modified, modifiedLabel);
            findTextView(layout, R.id.file_info_mimetype, typeLabel);
            findTextView(layout, R.id.file_info_hidden, hiddenLabel);
            findTextView(layout, R.id.file_info_owner, ownerLabel);
            findTextView(layout, R.id.file_info_group, groupLabel);
            findTextView(layout, R.id.file_info_permission, permissionLabel);
            findTextView(layout, R.id.file_info_link_to, linkToLabel);
            findTextView(layout, R.id.file_info_extra, metadataLabel);

            // Only direct TableRow children are checked, and their second child gets the secondary
            // colour over the primary set above.
            for (int i = 0, s = layout.getChildCount(); i < s; ++i) {
                View v = layout.getChildAt(i);
                if (v instanceof TableRow) {
                    TextView t = (TextView) ((TableRow) v).getChildAt(1);
                    if (t != null) {
                        t.setTextColor(secondaryColor);
                    }
                }
            }

            TextView totalSizeView = layout.findViewById(R.id.info_total_size);
            totalSizeView.setTypeface(Theme.popupFont);
            TextView totalUsedView = layout.findViewById(R.id.info_total_used);
            totalUsedView.setTypeface(Theme.popupFont);
            TextView sizeView = layout.findViewById(R.id.info_size);
            sizeView.setTypeface(Theme.popupFont);
            TextView usedView = layout.findViewById(R.id.info_used);
            usedView.setTypeface(Theme.popupFont);
            TextView view = layout.findViewById(R.id.info_location);
            view.setTypeface(Theme.popupFont);
            view.setOnClickListener(InfoDialog.this);
            view.setTextColor(Theme.getLinkColors());
            view.setOnLongClickListener(new TextCopyListener(InfoDialog.this, view));
            view.setText(NavigationHub.getPathTitle(file.path, false));
            // Used only later, to decide whether an image size label is read from the file stream.
            boolean isLocal = Storages.isLocalOrNetwork(file.path);

            // Total rows appear only with several items, and total used only when this page's item
            // is a directory; their text comes from the cache the totals scan fills.
            if (multipleItems) {
                layout.findViewById(R.id.info_total_size_row).setVisibility(View.VISIBLE);
                totalSizeView.setText(totalSizeText);
                if (file.directory) {
                    layout.findViewById(R.id.info_total_used_row).setVisibility(View.VISIBLE);
                    totalUsedView.setText(totalUsedText);
                } else {
                    layout.findViewById(R.id.info_total_used_row).setVisibility(View.GONE);
                }

            } else {
                layout.findViewById(R.id.info_total_size_row).setVisibility(View.GONE);
                layout.findViewById(R.id.info_total_used_row).setVisibility(View.GONE);
            }

            // Three size cases: remote with alias hides both rows, remote shows a computing
            // placeholder until the scan reports, and local shows extraSize plus a block-aligned
            // used size for directories.
            if (file.remote && file.aliasPath.length() > 0) {
                layout.findViewById(R.id.info_size_row).setVisibility(View.GONE);
                layout.findViewById(R.id.info_used_row).setVisibility(View.GONE);

            } else if (file.remote) {
                layout.findViewById(R.id.info_size_row).setVisibility(View.VISIBLE);
                sizeView.setMinLines(2);
                sizeView.setText(computingLabel);
                if (!file.directory) {
                    layout.findViewById(R.id.info_used_row).setVisibility(View.GONE);
                } else {
                    layout.findViewById(R.id.info_used_row).setVisibility(View.VISIBLE);
                    usedView.setMinLines(1);
                    usedView.setText(computingLabel);
                }

            } else {
                layout.findViewById(R.id.info_size_row).setVisibility(View.VISIBLE);
                sizeView.setMinLines(1);
                sizeView.setText(SizeUtils.formatSizeWithBytes(file.extraSize, true));
                if (file.directory) {
                    layout.findViewById(R.id.info_used_row).setVisibility(View.VISIBLE);
                    usedView.setMinLines(1);
                    usedView.setText(SizeUtils.formatSizeWithBytes(Storages.getBlockAlignedSize(file), true));
                }
            }

            modifiedView = layout.findViewById(R.id.info_modified);
            modifiedView.setTypeface(Theme.popupFont);
            modifiedView.setOnClickListener(InfoDialog.this);
            modifiedView.setTextColor(Theme.getLinkColors());
            modifiedView.setText(ResourceHelper.formatRelativeDate(file.size));
            // Two lines are reserved when file.size is positive, and one line otherwise.
            modifiedView.setMinLines(file.size > 0 ? 2 : 1);

            TextView mimeView = layout.findViewById(R.id.info_mimetype);
            mimeView.setTypeface(Theme.popupFont);
            // Every remote item is labelled with the folder text; local items show their mime
            // type, or the unknown text when it is null.
            mimeView.setText(file.remote ? folderLabel : file.getMimeType() != null ? file.getMimeType() : unknownLabel);

            TextView permission = layout.findViewById(R.id.info_permission);
            permission.setTypeface(Theme.popupFont);
            // Without a share name only read and write flags are shown and the row is not
            // clickable, e.g. readable but not writable gives "r/-".
            if (TextUtils.isEmpty(file.getShareName())) {
                CharSequence text = file.readable && file.writable ? "r/w" : (file.readable ? "r/-" : (file.writable ? "-/w" : "-/-"));
                permission.setText(text);
                permission.setOnClickListener(null);

            } else {
                // Takes characters 1 to 9 and inserts spaces at indices 3 and 7, e.g. "-rwxr-xr-x"
                // becomes "rwx r-x r-x".
                permission.setText(new StringBuilder(file.getShareName().substring(1, 10)).insert(3, " ").insert(7,
                        " ") + "  " + RootHelper.parsePermissions(file.getShareName()) + "  >");
                permission.setOnClickListener(InfoDialog.this);
                permission.setTextColor(Theme.getLinkColors());
            }

            TextView hiddenView = layout.findViewById(R.id.info_ishidden);
            hiddenView.setTypeface(Theme.popupFont);
            hiddenView.setText(ResourceHelper.getText(file.isHidden() ? R.string.yes : R.string.no));

            if (file.aliasPath.length() <= 0) {
                layout.findViewById(R.id.info_link_to_row).setVisibility(View.GONE);
            } else {
                layout.findViewById(R.id.info_link_to_row).setVisibility(View.VISIBLE);
                TextView linkView = layout.findViewById(R.id.info_link_to);
                linkView.setOnClickListener(InfoDialog.this);
                linkView.setOnLongClickListener(new ViewCopyListener(InfoDialog.this, linkView));
                linkView.setText(file.aliasPath);
                linkView.setTextColor(Theme.getLinkColors());
            }

            // These rows read shareInfo, so a non-empty share name is expected to come with
            // non-null shareInfo.
            if (TextUtils.isEmpty(file.getShareName())) {
                layout.findViewById(R.id.info_owner_row).setVisibility(View.GONE);
                layout.findViewById(R.id.info_group_row).setVisibility(View.GONE);

            } else {
                layout.findViewById(R.id.info_owner_row).setVisibility(View.VISIBLE);
                TextView ownerView = layout.findViewById(R.id.info_owner);
                ownerView.setTypeface(Theme.popupFont);
                ownerView.setOnClickListener(InfoDialog.this);
                ownerView.setTextColor(Theme.getLinkColors());
                ownerView.setText(file.shareInfo.getOwnerName() + "  " + file.shareInfo.getUid() + "  >");
                layout.findViewById(R.id.info_group_row).setVisibility(View.VISIBLE);
                TextView groupView = layout.findViewById(R.id.info_group);
                groupView.setTypeface(Theme.popupFont);
                groupView.setOnClickListener(InfoDialog.this);
                groupView.setTextColor(Theme.getLinkColors());
                groupView.setText(file.shareInfo.getGroupName() + "  " + file.shareInfo.getGid() + "  >");
            }

            // Hashes are offered only for items that are not remote.
            if (file.remote) {
                layout.findViewById(R.id.info_hash_types_row).setVisibility(View.GONE);

            } else {
                layout.findViewById(R.id.info_hash_types_row).setVisibility(View.VISIBLE);
                TextView hashView = layout.findViewById(R.id.info_hash_types);
                hashView.setTypeface(Theme.titleFont);
                hashView.setOnClickListener(InfoDialog.this);
                hashView.setText(hashesLabel);
                hashView.setTextColor(Theme.getLinkColors());
            }

            View extra_row = layout.findViewById(R.id.info_extra_row);
            // The extra row is hidden for remote items, non-directories and unreadable items;
            // visibility is changed only when it differs from the current value.
            if (file.remote || !file.directory || !file.readable) {
                if (extra_row.getVisibility() != View.GONE) {
                    extra_row.setVisibility(View.GONE);
                }
            } else {
                SpannableStringBuilder label = null;
                if (file.type == 16384) {
                    // The image size label is read from the item's stream only for local paths; an
                    // empty result leaves the row hidden.
                    String text = isLocal ? ImageUtils.getImageSizeLabel(file.openStream(0L)) : null;
                    if (!TextUtils.isEmpty(text)) {
                        label = new SpannableStringBuilder(text);
                    }
                } else if (file.type == 65536 || "mp3".equalsIgnoreCase(file.extension)) {
                } else if ("zip".equalsIgnoreCase(file.extension) || "apk".equalsIgnoreCase(file.extension)) {
                }

                if (label != null) {
                    if (extra_row.getVisibility() != View.VISIBLE) {
                        extra_row.setVisibility(View.VISIBLE);
                    }
                    TextView extraView = layout.findViewById(R.id.info_extra);
                    extraView.setText(label);

                } else if (extra_row.getVisibility() != View.GONE) {
                    extra_row.setVisibility(View.GONE);
                }
            }

            scheduleRelayout();
            collection.addView(layout);

            // The first page created becomes pager.currentView. It sets the header, binds its size
            // views and starts the totals scan over every item; later pages rely on the cached
            // totals.
            if (!pagerReady) {
                pagerReady = true;
                pager.currentView = layout;
                updateHeader();
                updateSizeViews(layout, file);
                initThreads(items);
            }

            return layout;
        }

        @Override
        public void a(ViewGroup collection, int position, Object object) {
            collection.removeView((View) object);
        }
    }

    // Computes the combined size of all items in the background
    private void initThreads(List<FileInfo> items) {
        final Thread listCreator = Thread.currentThread();
        Set<FileInfo> set = new LinkedHashSet<>(items);
        if (listThread != null && !listThread.isInterrupted()) {
            listThread.interrupt();
        }
        listThread = new WorkerThread(new FolderSizeTask(set, true, new FolderSizeTask.ScanListener() {
            @Override
            public void onEntry(String size, String used, String extra) {
                setTexts(size, used, extra, true);
            }

            @Override
            public void onNotice(String size, String used, String extra) {
                setTexts(size, used, extra, false);
                scheduleRelayout();
            }

            @Override
            public void onError(Throwable error) {
                if (!(error instanceof InterruptedException)) {
                    DebugLog.logError(tag, listCreator.getName(), new Object[]{PathUtils.describeError(error)});
                }
            }

            private void setTexts(String size, String used, String extra, boolean running) {
                // Totals are cached before being written, and the views may still be null before
                // any page is bound, e.g. size "4 MB" with empty extra and running false gives "4
                // MB"; used text also gets the ellipsis while running.
                totalSizeText = size + (extra.length() > 0 ? "\n" + extra : "") + (running ? "…" : "");
                if (totalSizeView != null) {
                    totalSizeView.setText(totalSizeText);
                }
                totalUsedText = used + (running ? "…" : "");
                if (totalUsedView != null) {
                    totalUsedView.setText(totalUsedText);
                }
            }
        }));
        listThread.start();
    }
}
