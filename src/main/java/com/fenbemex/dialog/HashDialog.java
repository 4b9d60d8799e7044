/*
 * Dialog that shows checksums for a list of files, one pager page per file, opening at the given
 * index. The first page HashPagerAdapter builds starts its own hashes; later pages start theirs
 * through updateRunnable, posted 300 ms after a page is selected, so fast swipes only hash the
 * page that settles. Each hash job runs as a HashComputeTask on a WorkerThread in one static
 * thread group, posts a HashDisplayTask back through the main handler, and calls scheduleLayout,
 * which folds bursts of layout requests into one pass. Dismissal interrupts the whole group.
 */
package com.fenbemex.dialog;

import app.util.WorkerThread;
import app.util.XmlUtils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.NavigationHub;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiViewPager;

import java.util.ArrayList;
import java.util.List;

final class HashDialog extends FormDialog implements View.OnClickListener, MiViewPager.OnPageChangeListener {

    /**
     * Static, so it holds the hash threads of every HashDialog instance; interruptAll reaches all
     * of them, not only this dialog's.
     */
    private static final ThreadGroup hashGroup = new ThreadGroup("HashesGroup");

    private final String tag = "HashDialog";
    /**
     * Main-thread handler; worker threads use it to deliver results and layout requests.
     */
    final Handler handler = AppImpl.createMainHandler();
    private final int primaryColor = Theme.getColorOrBlack("TEXT_POPUP_PRIMARY");
    private final int secondaryColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
    private final String copyLabel = ResourceHelper.getText(R.string.copy);
    private final String computingText = ResourceHelper.getText(R.string.computing);

    private TextView messageView;
    private FileInfo currentItem;
    private MiViewPager pager;
    private HashPagerAdapter adapter;
    private List<Integer> menuIds;

    /**
     * currentIndex and currentItem follow the selected page.
     */
    private int currentIndex;
    /**
     * Starts at -1 so the first run of updateRunnable never matches a real index.
     */
    private int computedIndex = -1;
    /**
     * Set by the first page the adapter builds; only that build starts hashes itself.
     */
    private boolean ready;

    HashDialog(Context context, FileInfo fileInfo, List<FileInfo> items, int index) {
        super(context, true);
        setContentView(R.layout.dialog_hash);

        View dialogContent = findViewById(R.id.dialog_view);
        // Width is the smaller of the portrait width and 360 dp; height -2 is WRAP_CONTENT.
        dialogContent.setLayoutParams(new FrameLayout.LayoutParams(Math.min(AppImpl.getPortraitSize().x, SizeUtils.dpToPx(360)), -2));

        currentIndex = index;
        currentItem = fileInfo;
        setTitleText(currentItem.getName());
        setCancelVisible(false);
        if (Theme.dialogCloseInHeader) {
            setOkVisible(false);
        }
        // Dismissing stops all running hash threads through the static group.
        setOnDismissListener(DismissHandler.INSTANCE);

        // Only hash types whose ids appear in the hashes menu are shown. The list also decides
        // whether the description line appears.
        // Read, with the message view, before the adapter is set: the pager builds its first page
        // right away.
        menuIds = new ArrayList<>();
        for (ListItem item : XmlUtils.parseMenu(activity, R.menu.hashes)) {
            menuIds.add(item.id);
        }
        messageView = (TextView) findViewById(R.id.message);
        messageView.setTextColor(secondaryColor);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.mediumTextSize);

        pager = (MiViewPager) findViewById(R.id.pager_hash);
        pager.addOnPageChangeListener(this);
        pager.setOffscreenPageLimit(1);
        adapter = new HashPagerAdapter(items);
        pager.setAdapter(adapter);
        pager.setPageMargin(SizeUtils.size10 * 2);
        pager.setPadding(0, 0, 0, 0);
        // currentIndex already equals index, so an onPageSelected call for this position is
        // ignored; the first page's hashes come from the adapter's ready path.
        pager.setCurrentItem(currentIndex);

    }

    /**
     * Starts one worker thread per call, named HASH_ plus System.nanoTime(); multi selects one
     * combined read for all given views instead of a single hash.
     */
    private void computeHashes(FileInfo item, boolean multi, TextView... views) {
        new WorkerThread(
                hashGroup,
                new HashComputeTask(this, item, views, multi),
                "HASH_" + System.nanoTime()).start();
    }

    /**
     * Sets the interrupt flag of each thread in the group; HashComputeTask checks it between
     * hashes and HashDisplayTask before each row.
     */
    final static void interruptAll() {
        hashGroup.interrupt();
    }

    /**
     * The header shows customName when set, else the display name of the path. Remote items and
     * items with a non-empty aliasPath get the not-supported message; otherwise the description
     * line shows only when the menu lists hash_menu_descr. Visibility is set only when it differs.
     */
    private final void updateMessage() {
        setHeaderText(currentItem.customName != null ? currentItem.customName : NavigationHub.getDisplayName(currentItem.path));
        setHeaderIcon(currentItem);

        if (currentItem.remote || currentItem.aliasPath.length() > 0) {
            if (messageView.getVisibility() != View.VISIBLE) {
                messageView.setVisibility(View.VISIBLE);
            }
            messageView.setText(ResourceHelper.getText(R.string.not_supported));

        } else {
            if (menuIds.contains(R.id.hash_menu_descr)) {
                if (messageView.getVisibility() != View.VISIBLE) {
                    messageView.setVisibility(View.VISIBLE);
                }
                messageView.setText(ResourceHelper.getText(R.string.hash_types_descr));
            } else {
                if (messageView.getVisibility() != View.GONE) {
                    messageView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * A type is enabled when its id is in menuIds; CRC-32, SHA-256, SHA-384 and SHA-512 also need
     * currentItem.readable, MD5 and SHA-1 do not. The answer follows currentItem at call time;
     * unknown ids give false.
     */
    private boolean isHashEnabled(int id) {
        switch (id) {
            case R.id.hash_menu_crc32:
                return menuIds.contains(R.id.hash_menu_crc32) && currentItem.readable;
            case R.id.hash_menu_md5:
                return menuIds.contains(R.id.hash_menu_md5);
            case R.id.hash_menu_sha1:
                return menuIds.contains(R.id.hash_menu_sha1);
            case R.id.hash_menu_sha256:
                return menuIds.contains(R.id.hash_menu_sha256) && currentItem.readable;
            case R.id.hash_menu_sha384:
                return menuIds.contains(R.id.hash_menu_sha384) && currentItem.readable;
            case R.id.hash_menu_sha512:
                return menuIds.contains(R.id.hash_menu_sha512) && currentItem.readable;
            default:
                return false;
        }
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
        // The flag lives on the activity, so isShowBlocked reports whatever was last stored there.
        activity.dialogVisible = visible;
    }

    @Override
    public final boolean isShowBlocked() {
        return activity.dialogVisible;
    }

    /**
     * Starts hashing for the settled page. computedIndex is updated before any early exit, so
     * repeated posts for one index do nothing. Remote or aliased items, and views already tagged
     * with R.string.start_x, only get a layout pass; the tag marks a view whose hashes were
     * started, so returning to a page whose view still exists does not restart them.
     */
    private Runnable updateRunnable = new Runnable() {

        @Override
        public void run() {
            if (computedIndex == currentIndex) {
                return;
            }

            computedIndex = currentIndex;
            FileInfo item = currentItem;
            View currentView = pager.currentView;
            if (item.remote || item.aliasPath.length() > 0 || currentView.getTag(R.string.start_x) != null) {
                scheduleLayout();
                return;
            }

            currentView.setTag(R.string.start_x, true);
            // Files up to 512 MiB (536,870,912 bytes) on local or network storage get one thread
            // per hash, each reading the file; anything else is queued in commonHashViews for one
            // combined read. Example, all six types enabled and no stored MD5 or SHA-1: a 10 MB
            // local file starts six threads, a 2 GiB file starts one.
            boolean isVisible = item.extraSize <= 512 * 1024 * 1024 && Storages.isLocalOrNetwork(item.path);

            List<TextView> commonHashViews = new ArrayList<TextView>();

            // Text is reset to the primary colour first; hash rows then switch to link colours.
            setTextColorRecursive(currentView, primaryColor);

            TextView tvCrc32 = null;
            if (isHashEnabled(R.id.hash_menu_crc32)) {
                tvCrc32 = (TextView) currentView.findViewById(R.id.info_crc32);
                tvCrc32.setTextColor(Theme.getLinkColors());
                // The tag under R.string.enter_key names the algorithm HashComputeTask reads back
                // for this row.
                tvCrc32.setTag(R.string.enter_key, "CRC-32");
                tvCrc32.setText(computingText);

                if (isVisible) {
                    computeHashes(item, false, tvCrc32);
                } else {
                    commonHashViews.add(tvCrc32);
                }
            }

            TextView tvMd5 = null;
            if (isHashEnabled(R.id.hash_menu_md5)) {
                tvMd5 = (TextView) currentView.findViewById(R.id.info_md5);
                tvMd5.setTextColor(Theme.getLinkColors());
                tvMd5.setTag(R.string.enter_key, "MD5");

                // A non-empty item.subtitle is shown as the MD5 without hashing, and item.detail
                // likewise for SHA-1 below; such rows get no copy or compare listeners, since only
                // HashDisplayTask attaches those.
                if (!TextUtils.isEmpty(item.subtitle)) {
                    tvMd5.setText(item.subtitle);

                } else {
                    tvMd5.setText(computingText);

                    if (isVisible) {
                        computeHashes(item, false, tvMd5);
                    } else {
                        commonHashViews.add(tvMd5);
                    }
                }
            }

            TextView tvSha1 = null;
            if (isHashEnabled(R.id.hash_menu_sha1)) {
                tvSha1 = (TextView) currentView.findViewById(R.id.info_sha1);
                tvSha1.setTextColor(Theme.getLinkColors());
                tvSha1.setTag(R.string.enter_key, "SHA-1");

                if (!TextUtils.isEmpty(item.detail)) {
                    tvSha1.setText(item.detail);

                } else {
                    tvSha1.setText(computingText);

                    if (isVisible) {
                        computeHashes(item, false, tvSha1);
                    } else {
                        commonHashViews.add(tvSha1);
                    }
                }
            }

            TextView tvSha256 = null;
            if (isHashEnabled(R.id.hash_menu_sha256)) {
                tvSha256 = (TextView) currentView.findViewById(R.id.info_sha256);
                tvSha256.setTextColor(Theme.getLinkColors());
                tvSha256.setTag(R.string.enter_key, "SHA-256");
                tvSha256.setText(computingText);

                if (isVisible) {
                    computeHashes(item, false, tvSha256);
                } else {
                    commonHashViews.add(tvSha256);
                }
            }

            TextView tvSha384 = null;
            if (isHashEnabled(R.id.hash_menu_sha384)) {
                tvSha384 = (TextView) currentView.findViewById(R.id.info_sha384);
                tvSha384.setTextColor(Theme.getLinkColors());
                tvSha384.setTag(R.string.enter_key, "SHA-384");
                tvSha384.setText(computingText);

                if (isVisible) {
                    computeHashes(item, false, tvSha384);
                } else {
                    commonHashViews.add(tvSha384);
                }
            }

            TextView tvSha512 = null;
            if (isHashEnabled(R.id.hash_menu_sha512)) {
                tvSha512 = (TextView) currentView.findViewById(R.id.info_sha512);
                tvSha512.setTextColor(Theme.getLinkColors());
                tvSha512.setTag(R.string.enter_key, "SHA-512");
                tvSha512.setText(computingText);

                if (isVisible) {
                    computeHashes(item, false, tvSha512);
                } else {
                    commonHashViews.add(tvSha512);
                }
            }

            // All rows queued above share one combined job.
            if (commonHashViews.size() > 0) {
                computeHashes(item, true, commonHashViews.toArray(new TextView[commonHashViews.size()]));
            }

            // The copy link's listener captures the row views, not their texts, so it copies
            // whatever they show when clicked.
            TextView copyLink = (TextView) currentView.findViewById(R.id.copy_link);
            copyLink.setText(copyLabel);
            copyLink.setTextColor(Theme.getLinkColors());
            // Null views for disabled types leave their lines out of the copied text.
            copyLink.setOnClickListener(new CopyAllListener(HashDialog.this, tvCrc32, tvMd5, tvSha1, tvSha256, tvSha384, tvSha512));

            scheduleLayout();
        }
    };

    /**
     * Removing the pending run before posting means a burst of calls, one per finished hash
     * thread, yields a single layout pass 100 ms after the last. Worker threads call this too,
     * which Handler allows.
     */
    final void scheduleLayout() {
        handler.removeCallbacks(layoutRunnable);
        handler.postDelayed(layoutRunnable, 100);
    }

    private Runnable layoutRunnable = new Runnable() {

        @Override
        public void run() {
            // allowLayout is switched on only around this requestLayout call; page building and
            // scrolling keep it false.
            pager.allowLayout = true;
            pager.requestLayout();
            pager.allowLayout = false;
        }
    };

    @Override
    public final void onPageSelected(int position) {
        // Re-selecting the same position is ignored. The message updates at once, while hashing
        // waits 300 ms and any earlier pending update is dropped, so only the page that stays
        // selected is hashed.
        if (currentIndex != position) {
            currentIndex = position;
            currentItem = adapter.getItem(currentIndex);
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 300);
            updateMessage();
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // State 0 requests a debounced layout; any other state closes allowLayout.
        switch (state) {
            case 0:
                scheduleLayout();
                break;
            default:
                pager.allowLayout = false;
        }
    }

    /**
     * Pager adapter over the given file list, kept by reference; a() returns its size and getItem
     * returns null outside 0..size-1.
     */
    final class HashPagerAdapter extends android.a.c.f.m_2 {
        final List<FileInfo> items;

        HashPagerAdapter(List<FileInfo> srcItems) {
            items = srcItems;
        }

        @Override
        public final int a() {
            return items.size();
        }

        public final FileInfo getItem(int position) {
            return position >= 0 && position < a() ? items.get(position) : null;
        }

        @Override
        public final void a(ViewGroup container, int position, Object object) {
            // Removes a page view from the container; a later visit inflates a fresh view without
            // the start_x tag.
            container.removeView((View) object);
        }

        @Override
        public final Object a(ViewGroup container, int position) {
            // Each page gets a fresh view tagged current_view_ plus its position.
            ViewGroup currentView = (ViewGroup) View.inflate(activity, R.layout.dialog_hash_content, null);
            currentView.setTag("current_view_" + position);
            FileInfo item = adapter.getItem(position);
            pager.allowLayout = false;

            // A remote item's page stays hidden.
            if (item.remote) {
                currentView.setVisibility(View.GONE);
            }

            // Rows for disabled hash types are hidden; isHashEnabled reads currentItem, not this
            // page's item.
            if (!isHashEnabled(R.id.hash_menu_crc32)) {
                currentView.findViewById(R.id.info_crc32_row).setVisibility(View.GONE);
            }
            if (!isHashEnabled(R.id.hash_menu_md5)) {
                currentView.findViewById(R.id.info_md5_row).setVisibility(View.GONE);
            }
            if (!isHashEnabled(R.id.hash_menu_sha1)) {
                currentView.findViewById(R.id.info_sha1_row).setVisibility(View.GONE);
            }
            if (!isHashEnabled(R.id.hash_menu_sha256)) {
                currentView.findViewById(R.id.info_sha256_row).setVisibility(View.GONE);
            }
            if (!isHashEnabled(R.id.hash_menu_sha384)) {
                currentView.findViewById(R.id.info_sha384_row).setVisibility(View.GONE);
            }
            if (!isHashEnabled(R.id.hash_menu_sha512)) {
                currentView.findViewById(R.id.info_sha512_row).setVisibility(View.GONE);
            }

            setTextColorRecursive(currentView, primaryColor);

            scheduleLayout();
            container.addView(currentView);

            // Only the first page built becomes pager.currentView and starts hashing here. The
            // steps below mirror updateRunnable, except that the hashed file comes from
            // currentItem, so a change to one path needs the same change in the other.
            if (!ready) {
                ready = true;
                pager.currentView = currentView;
                updateMessage();

                // Remote or aliased items and already-tagged views skip hashing even on this first
                // build.
                if (!item.remote && item.aliasPath.length() <= 0 && currentView.getTag(R.string.start_x) == null) {
                    currentView.setTag(R.string.start_x, true);
                    boolean isVisible = currentItem.extraSize <= 512 * 1024 * 1024 && Storages.isLocalOrNetwork(currentItem.path);

                    List<TextView> commonHashViews = new ArrayList<TextView>();

                    setTextColorRecursive(currentView, primaryColor);

                    TextView tvCrc32 = null;
                    if (isHashEnabled(R.id.hash_menu_crc32)) {
                        tvCrc32 = (TextView) currentView.findViewById(R.id.info_crc32);
                        tvCrc32.setTextColor(Theme.getLinkColors());
                        tvCrc32.setTag(R.string.enter_key, "CRC-32");
                        tvCrc32.setText(computingText);

                        if (isVisible) {
                            computeHashes(currentItem, false, tvCrc32);
                        } else {
                            commonHashViews.add(tvCrc32);
                        }
                    }

                    TextView tvMd5 = null;
                    if (isHashEnabled(R.id.hash_menu_md5)) {
                        tvMd5 = (TextView) currentView.findViewById(R.id.info_md5);
                        tvMd5.setTextColor(Theme.getLinkColors());
                        tvMd5.setTag(R.string.enter_key, "MD5");

                        if (!TextUtils.isEmpty(currentItem.subtitle)) {
                            tvMd5.setText(currentItem.subtitle);
                        } else {
                            tvMd5.setText(computingText);

                            if (isVisible) {
                                computeHashes(currentItem, false, tvMd5);
                            } else {
                                commonHashViews.add(tvMd5);
                            }
                        }
                    }

                    TextView tvSha1 = null;
                    if (isHashEnabled(R.id.hash_menu_sha1)) {
                        tvSha1 = (TextView) currentView.findViewById(R.id.info_sha1);
                        tvSha1.setTextColor(Theme.getLinkColors());
                        tvSha1.setTag(R.string.enter_key, "SHA-1");

                        if (!TextUtils.isEmpty(currentItem.detail)) {
                            tvSha1.setText(currentItem.detail);
                        } else {
                            tvSha1.setText(computingText);

                            if (isVisible) {
                                computeHashes(currentItem, false, tvSha1);
                            } else {
                                commonHashViews.add(tvSha1);
                            }
                        }
                    }

                    TextView tvSha256 = null;
                    if (isHashEnabled(R.id.hash_menu_sha256)) {
                        tvSha256 = (TextView) currentView.findViewById(R.id.info_sha256);
                        tvSha256.setTextColor(Theme.getLinkColors());
                        tvSha256.setTag(R.string.enter_key, "SHA-256");
                        tvSha256.setText(computingText);

                        if (isVisible) {
                            computeHashes(currentItem, false, tvSha256);
                        } else {
                            commonHashViews.add(tvSha256);
                        }
                    }

                    TextView tvSha384 = null;
                    if (isHashEnabled(R.id.hash_menu_sha384)) {
                        tvSha384 = (TextView) currentView.findViewById(R.id.info_sha384);
                        tvSha384.setTextColor(Theme.getLinkColors());
                        tvSha384.setTag(R.string.enter_key, "SHA-384");
                        tvSha384.setText(computingText);

                        if (isVisible) {
                            computeHashes(currentItem, false, tvSha384);
                        } else {
                            commonHashViews.add(tvSha384);
                        }
                    }

                    TextView tvSha512 = null;
                    if (isHashEnabled(R.id.hash_menu_sha512)) {
                        tvSha512 = (TextView) currentView.findViewById(R.id.info_sha512);
                        tvSha512.setTextColor(Theme.getLinkColors());
                        tvSha512.setTag(R.string.enter_key, "SHA-512");
                        tvSha512.setText(computingText);

                        if (isVisible) {
                            computeHashes(currentItem, false, tvSha512);
                        } else {
                            commonHashViews.add(tvSha512);
                        }
                    }

                    if (commonHashViews.size() > 0) {
                        computeHashes(currentItem, true, commonHashViews.toArray(new TextView[commonHashViews.size()]));
                    }

                    TextView copyLink = (TextView) currentView.findViewById(R.id.copy_link);
                    copyLink.setText(copyLabel);
                    copyLink.setTextColor(Theme.getLinkColors());
                    copyLink.setOnClickListener(new CopyAllListener(HashDialog.this, tvCrc32, tvMd5, tvSha1, tvSha256, tvSha384, tvSha512));
                }
            }

            // The view is already in the container when it is returned.
            return currentView;
        }

        @Override
        public final void b() {

        }

        @Override
        public final int c() {
            return -2;
        }

        @Override
        public final boolean a(View view, Object object) {
            // A page object is its own view, so the match is plain equality.
            return view.equals(object);
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {}
        super.onClick(v);
    }
}
