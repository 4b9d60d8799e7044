/*
 * Handles the reset dialog. The clicked row's title chooses what to restore. The "all" row
 * rewrites a long list of settings to fixed defaults, drops custom key bindings, the password,
 * server and association data, the locale and the theme, and reports many result bits. The other
 * rows each clear one part. Every path that does not throw, the unmatched default included, then
 * dismisses the parent dialog and shows a "done" toast.
 */
package com.fenbemex.activities;

import android.view.View;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.AppSettings;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.util.List;

final class PreferenceActivity$17 extends ListDialog.ItemListener {
    final PreferenceActivity owner;
    final List items;
    final ListDialog parentDialog;

    PreferenceActivity$17(PreferenceActivity owner, List items, ListDialog parentDialog) {
        this.owner = owner;
        this.items = items;
        this.parentDialog = parentDialog;
    }

    @Override
    public final synchronized void onItemClicked(View v, int p) {
        // The item is read before the try, so a bad position throws outside the catch below.
        ListItem item = (ListItem) this.items.get(p);
        try {
            switch (item.titleId) {
                case R.string.all:
                    AppImpl.settings.setFullFilename(false);
                    AppImpl.settings.setSwipeNewTab(true);
                    // The thumb loader pauses by default only on small CPUs: cpuCount 2 gives
                    // true, 4 gives false.
                    AppImpl.settings.setPauseThumbLoader(CommonUtils.cpuCount <= 2);
                    AppImpl.settings.setMergeTasks(false);
                    AppImpl.settings.setAutoFolderPreview(true);
                    AppImpl.settings.setTransitionByScroll(true);
                    AppImpl.settings.setOnlyFolderName(false);
                    AppImpl.settings.setHighlightVisited(true);
                    AppImpl.settings.setSplitActionBar(false);
                    AppImpl.settings.setGlobalHidden(false);
                    AppImpl.settings.setStartupPassword(false);
                    AppImpl.settings.setDualPanel(false);
                    AppImpl.settings.setBottomBar(false);
                    AppImpl.settings.setShowTabBar(true);
                    AppImpl.settings.setAllowRoot(true);
                    AppImpl.settings.setAutoUpdate(false);
                    AppImpl.settings.setShowToolBar(true);
                    AppImpl.settings.setSwipeToRefresh(true);
                    AppImpl.settings.setSaveTabsOnExit(false);
                    AppImpl.settings.setFileExtension(true);
                    AppImpl.settings.setFixedDrawer(false);
                    AppImpl.settings.setDrawTabClose(true);
                    AppImpl.settings.setCustomOtg(false);
                    AppImpl.settings.setSelectByIcon(true);
                    AppImpl.settings.setKeepLastModified(false);
                    AppImpl.settings.setViewResetZoom(true);
                    AppImpl.settings.setDatePattern("");
                    AppImpl.settings.setHasRecent(true);
                    AppImpl.settings.setOpenArchive(true);
                    AppImpl.settings.setShowToasts(true);
                    AppImpl.settings.setFullWakeLock(true);
                    AppImpl.settings.setFolderSize(false);
                    AppImpl.settings.setEnableLogging(true);
                    // Animations default to on only when atLeastSdk14 holds.
                    AppImpl.settings.setAnimations(AndroidVersion.atLeastSdk14());
                    AppImpl.settings.setUpdateMediaStore(true);
                    AppImpl.settings.setForceOverwrite(false);
                    AppImpl.settings.setCanUndo(false);
                    AppImpl.settings.setFixedEncKey(true);
                    AppImpl.settings.setCacheThumbs(true);
                    // drop every user-defined key binding
                    AppSettings settings = AppImpl.settings;
                    // Removals are only staged in the editor while the loop reads the getAll map.
                    // They take effect together at the commit below. That commit also writes
                    // anything else still staged on the shared editor.
                    for (String key : settings.prefs.getAll().keySet()) {
                        if (key.startsWith("custom_key_")) {
                            settings.editor.remove(key);
                        }
                    }
                    settings.editor.commit();
                    // The main password is cleared after the key bindings are committed.
                    AppImpl.settings.setMainPassword(null);
                    AppImpl.uriDatabase.addDefaultUris(false, null, false);
                    ConfigServerWidget.clearSettings();
                    AppImpl.uriDatabase.packageValues("packages", null, null);
                    // The locale is reset to "en" no matter which language was chosen before.
                    PreferenceActivity.saveLocale("en");
                    Theme.deleteThemeDir();
                    this.owner.markThemeChanged();
                    // These bits are added to any already set: 16|2|4|8|32|64 adds 126 before
                    // setResult.
                    this.owner.resultFlags |= 16;
                    this.owner.resultFlags |= 2;
                    this.owner.resultFlags |= 4;
                    this.owner.resultFlags |= 8;
                    this.owner.resultFlags |= 32;
                    this.owner.resultFlags |= 64;
                    this.owner.setResult(this.owner.resultFlags);
                    break;
                case R.string.password:
                    // This only clears the password; no other setting changes and no result bit is
                    // set.
                    AppImpl.settings.setMainPassword(null);
                    break;
                case R.string.theme:
                    Theme.deleteThemeDir();
                    this.owner.markThemeChanged();
                    break;
                case R.string.servers:
                    ConfigServerWidget.clearSettings();
                    break;
                case R.string.associations:
                    AppImpl.uriDatabase.packageValues("packages", null, null);
                    break;
                // An unmatched title still falls through to the dismiss and "done" toast.
                default:
                    break;
            }
            this.parentDialog.dismiss();
            AppUtils.postToast(Integer.valueOf(R.string.done));
        } catch (Throwable e) {
            DebugLog.logErrorFormat("PrefActivity", "RESET", PathUtils.getErrorMessage(e));
            AppUtils.postToast(Integer.valueOf(R.string.failed));
        }
    }
}
