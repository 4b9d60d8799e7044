/*
 * Handles taps in the main settings list. The clicked row's title resource picks one stored
 * boolean, which is flipped through AppImpl.settings and read back. The row's icon then shows
 * checked or unchecked. Some toggles also OR a bit into the owner's resultFlags and pass the whole
 * value to setResult, so the launching screen learns what changed. The rows for date pattern,
 * export and reset open another action, dismiss this dialog and return before any icon change.
 */
package com.fenbemex.activities;

import android.graphics.drawable.Drawable;
import android.view.View;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.util.List;

final class PreferenceActivity$15 extends ListDialog.ItemListener {
    final PreferenceActivity owner;
    final Drawable checkIcon;
    final ListDialog dialog;
    final List items;
    final Drawable uncheckIcon;

    PreferenceActivity$15(PreferenceActivity owner, List items, ListDialog dialog, Drawable checkIcon, Drawable uncheckIcon) {
        this.owner = owner;
        this.items = items;
        this.dialog = dialog;
        this.checkIcon = checkIcon;
        this.uncheckIcon = uncheckIcon;
    }

    @Override
    public final synchronized void onItemClicked(View v, int p) {
        // The position indexes the same list the dialog shows, so items must stay in row order.
        ListItem item = (ListItem) this.items.get(p);
        try {
            // It stays false for a title that no case matches, so such a row gets the unchecked
            // icon.
            boolean val = false;
            switch (item.titleId) {
                case R.string.transition_by_scroll:
                    // Each toggle writes the negated value and then reads it back through the
                    // getter, so the icon shows what settings now returns rather than a locally
                    // computed value.
                    AppImpl.settings.setTransitionByScroll(!AppImpl.settings.getTransitionByScroll());
                    val = AppImpl.settings.getTransitionByScroll();
                    break;
                case R.string.settings_merge_tasks:
                    AppImpl.settings.setMergeTasks(!AppImpl.settings.getMergeTasks());
                    val = AppImpl.settings.getMergeTasks();
                    break;
                case R.string.settings_select_by_icon:
                    AppImpl.settings.setSelectByIcon(!AppImpl.settings.getSelectByIcon());
                    val = AppImpl.settings.getSelectByIcon();
                    break;
                case R.string.settings_animations:
                    AppImpl.settings.setAnimations(!AppImpl.settings.getAnimations());
                    val = AppImpl.settings.getAnimations();
                    // Theme.reload runs after the setter, so a reload that reads this setting sees
                    // the new value.
                    Theme.reload();
                    // resultFlags only gains bits with |=, and the whole field goes to setResult.
                    // Earlier toggles in the same session are therefore kept; for example,
                    // animations (4) then the tab bar (32) give a result of 36.
                    this.owner.resultFlags |= 4;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_enable_logging:
                    AppImpl.settings.setEnableLogging(!AppImpl.settings.getEnableLogging());
                    val = AppImpl.settings.getEnableLogging();
                    // Only the switch to on writes a log line; switching off leaves no entry here.
                    if (val) {
                        // Turning logging off does not stop the logger here; only switching it on
                        // starts the log: its first entry opens the log file with its header.
                        DebugLog.logInfo("Logging started");
                        break;
                    }
                    break;
                case R.string.settings_can_undo:
                    AppImpl.settings.setCanUndo(!AppImpl.settings.getCanUndo());
                    val = AppImpl.settings.getCanUndo();
                    break;
                case R.string.settings_show_tab_bar:
                    AppImpl.settings.setShowTabBar(!AppImpl.settings.getShowTabBar());
                    val = AppImpl.settings.getShowTabBar();
                    this.owner.resultFlags |= 32;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_draw_tab_close:
                    AppImpl.settings.setDrawTabClose(!AppImpl.settings.getDrawTabClose());
                    val = AppImpl.settings.getDrawTabClose();
                    this.owner.resultFlags |= 32;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_show_toast:
                    AppImpl.settings.setShowToasts(!AppImpl.settings.getShowToasts());
                    val = AppImpl.settings.getShowToasts();
                    break;
                case R.string.settings_show_tool_bar:
                    AppImpl.settings.setShowToolBar(!AppImpl.settings.getShowToolBar());
                    val = AppImpl.settings.getShowToolBar();
                    this.owner.resultFlags |= 64;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_allow_root:
                    AppImpl.settings.setAllowRoot(!AppImpl.settings.getAllowRoot());
                    val = AppImpl.settings.getAllowRoot();
                    this.owner.resultFlags |= 2048;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_swipe_refresh:
                    AppImpl.settings.setSwipeToRefresh(!AppImpl.settings.getSwipeToRefresh());
                    val = AppImpl.settings.getSwipeToRefresh();
                    this.owner.resultFlags |= 4;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_force_overwrite:
                    AppImpl.settings.setForceOverwrite(!AppImpl.settings.getForceOverwrite());
                    val = AppImpl.settings.getForceOverwrite();
                    break;
                case R.string.settings_custom_datetime:
                    // Date pattern is not a boolean: it opens its own dialog and returns, so no
                    // icon is touched.
                    PreferenceActivity.showDatePatternDialog(this.owner);
                    this.dialog.dismiss();
                    return;
                case R.string.settings_full_wake_lock:
                    AppImpl.settings.setFullWakeLock(!AppImpl.settings.getFullWakeLock());
                    val = AppImpl.settings.getFullWakeLock();
                    break;
                case R.string.settings_update_media_store:
                    AppImpl.settings.setUpdateMediaStore(!AppImpl.settings.getUpdateMediaStore());
                    val = AppImpl.settings.getUpdateMediaStore();
                    break;
                case R.string.settings_open_archive:
                    AppImpl.settings.setOpenArchive(!AppImpl.settings.getOpenArchive());
                    val = AppImpl.settings.getOpenArchive();
                    break;
                case R.string.settings_custom_otg:
                    AppImpl.settings.setCustomOtg(!AppImpl.settings.getCustomOtg());
                    val = AppImpl.settings.getCustomOtg();
                    break;
                case R.string.settings_split_action_bar:
                    AppImpl.settings.setSplitActionBar(!AppImpl.settings.getSplitActionBar());
                    val = AppImpl.settings.getSplitActionBar();
                    this.owner.resultFlags |= 4;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_startup_lock:
                    // XOR with true flips the boolean exactly as ! does elsewhere.
                    AppImpl.settings.setStartupPassword(AppImpl.settings.getStartupPassword() ^ true);
                    val = AppImpl.settings.getStartupPassword();
                    break;
                case R.string.settings_bottom_bar:
                    AppImpl.settings.setBottomBar(!AppImpl.settings.getBottomBar());
                    val = AppImpl.settings.getBottomBar();
                    // Relayout and invalidate redraw this activity at once, while bit 8 tells the
                    // caller it must update as well.
                    this.owner.relayout();
                    this.owner.findViewById(R.id.main_page).invalidate();
                    this.owner.resultFlags |= 8;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_recent:
                    AppImpl.settings.setHasRecent(!AppImpl.settings.getHasRecent());
                    val = AppImpl.settings.getHasRecent();
                    // Turning recent on also resets the drawer mode to 0 and removes the URI
                    // database entries for pid 8. Turning it off undoes neither.
                    if (val) {
                        AppImpl.settings.setDrawerMode(0);
                        AppImpl.uriDatabase.removeByPid(8);
                    }
                    this.owner.resultFlags |= 4;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_updates:
                    AppImpl.settings.setAutoUpdate(AppImpl.settings.getAutoUpdate() ^ true);
                    val = AppImpl.settings.getAutoUpdate();
                    // An update check starts only when auto-update is switched on, with argument
                    // false.
                    if (val) {
                        PreferenceActivity.checkForUpdates(false);
                        break;
                    }
                    break;
                case R.string.settings_folder_size:
                    AppImpl.settings.setFolderSize(!AppImpl.settings.getFolderSize());
                    val = AppImpl.settings.getFolderSize();
                    this.owner.resultFlags |= 4;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_folder_name:
                    AppImpl.settings.setOnlyFolderName(!AppImpl.settings.getOnlyFolderName());
                    val = AppImpl.settings.getOnlyFolderName();
                    this.owner.resultFlags |= 16;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_highlight_visited:
                    AppImpl.settings.setHighlightVisited(!AppImpl.settings.getHighlightVisited());
                    val = AppImpl.settings.getHighlightVisited();
                    break;
                case R.string.settings_folder_preview:
                    AppImpl.settings.setAutoFolderPreview(!AppImpl.settings.getAutoFolderPreview());
                    val = AppImpl.settings.getAutoFolderPreview();
                    // The thumbnail cache is emptied after the switch, so no thumbnails built
                    // under the old setting are reused.
                    AppImpl.thumbCache.clear();
                    break;
                case R.string.settings_file_extension:
                    AppImpl.settings.setFileExtension(!AppImpl.settings.getFileExtension());
                    val = AppImpl.settings.getFileExtension();
                    this.owner.resultFlags |= 256;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_fixed_drawer:
                    AppImpl.settings.setFixedDrawer(!AppImpl.settings.getFixedDrawer());
                    val = AppImpl.settings.getFixedDrawer();
                    // Fixed drawer sets two bits at once: 1024 | 256 adds 1280 to the result.
                    this.owner.resultFlags |= 1024;
                    this.owner.resultFlags |= 256;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.settings_keep_last_modified:
                    AppImpl.settings.setKeepLastModified(!AppImpl.settings.getKeepLastModified());
                    val = AppImpl.settings.getKeepLastModified();
                    break;
                case R.string.settings_full_filename:
                    AppImpl.settings.setFullFilename(!AppImpl.settings.getFullFilename());
                    val = AppImpl.settings.getFullFilename();
                    break;
                case R.string.settings_cache_thumbs:
                    AppImpl.settings.setCacheThumbs(!AppImpl.settings.getCacheThumbs());
                    val = AppImpl.settings.getCacheThumbs();
                    break;
                case R.string.settings_static_enc_key:
                    AppImpl.settings.setFixedEncKey(!AppImpl.settings.getFixedEncKey());
                    val = AppImpl.settings.getFixedEncKey();
                    break;
                case R.string.settings_dual_panel:
                    AppImpl.settings.setDualPanel(!AppImpl.settings.getDualPanel());
                    val = AppImpl.settings.getDualPanel();
                    break;
                case R.string.settings_swipe_new_tab:
                    AppImpl.settings.setSwipeNewTab(!AppImpl.settings.getSwipeNewTab());
                    val = AppImpl.settings.getSwipeNewTab();
                    break;
                case R.string.settings_pause_thumb_scrolling:
                    AppImpl.settings.setPauseThumbLoader(!AppImpl.settings.getPauseThumbLoader());
                    val = AppImpl.settings.getPauseThumbLoader();
                    break;
                // Export and reset act at once and close the dialog, returning before the icon
                // line like the date-pattern row.
                case R.string.export:
                    PreferenceActivity.exportSettings(this.owner, 0);
                    this.dialog.dismiss();
                    return;
                case R.string.reset:
                    PreferenceActivity.resetSettings(this.owner);
                    this.dialog.dismiss();
                    return;
                default:
                    break;
            }
            // Reached only by the boolean cases; the ListItem is changed in place.
            item.icon = val ? this.checkIcon : this.uncheckIcon;
        } catch (Exception e) {
            DebugLog.logErrorTag("PrefActivity", PathUtils.getErrorMessage(e));
            AppUtils.postToast(Integer.valueOf(R.string.failed));
        }
    }
}
