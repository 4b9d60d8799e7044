/*
 * Walks a set of package files and installs or uninstalls each one through PackageHelper.
 * Per-package and summary notifications are shown only when installing or when root was granted.
 * After a rooted uninstall, each item is dropped from the shared item callback if the grid shows
 * an app listing. At the end, a media-category check may post a ClearPathRunnable to the grid's UI
 * handler.
 */
package com.fenbemex;

import android.content.pm.PackageManager;

import java.util.Set;

import app.util.CommonUtils;
import app.util.NotificationHelper;
import app.util.UriUtils;
import com.fenbemex.adapter.CursorItemList;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

/**
 * Task that installs or uninstalls specified apps, reporting progress through notifications.
 */
final class PackageOperationTask implements Runnable
{
    private final NavigationHub owner;
    private final Set items;
    private final boolean install;
    private final PageGridView panel;

    PackageOperationTask(NavigationHub nav, Set items, boolean install,
                         PageGridView panel)
    {
        owner = nav;
        this.items = items;
        this.install = install;
        this.panel = panel;
    }

    @Override
    public final void run()
    {
        NavigationHub hub = owner;
        Set fis = items;
        boolean install = this.install;
        PageGridView gridView = panel;

        Thread worker = Thread.currentThread();
        // Root is requested once, before the loop, and that answer governs every package.
        final boolean hasRoot = RootHelper.getInstance().requestRoot();
        final int total = fis.size();

        for (Object obj : fis)
        {
            // Interruption is honoured only between packages; a package call already started is
            // not cut short by this check.
            if (worker.isInterrupted())
            {
                break;
            }
            FileInfo fileInfo = (FileInfo)obj;

            if (hasRoot || install)
            {
                // GET_UNINSTALLED_PACKAGES lets the lookup also find packages that are not
                // currently installed.
                String appLabel = PackageHelper.getAppLabel(PackageHelper.getApplicationInfoOf(fileInfo.path, PackageManager.GET_UNINSTALLED_PACKAGES));
                int notifMessage = install ? R.string.installing_x : R.string.uninstalling_x;

                // Each per-package notification uses id 1111, the same id as the summary shown
                // after the loop.
                NotificationHelper.show(
                        CommonUtils.appContext, appLabel, ResourceHelper.getString2(notifMessage, new Object[]{appLabel}),
                        null, false, true, R.drawable.notification_task, 1111);
            }
            // Runs for every package; without root an uninstall is still attempted, and only its
            // notifications are skipped.
            PackageHelper.installOrRemoveApp(fileInfo.path, install);

            // Items leave the grid only on rooted uninstalls, and only while the current directory
            // is a mixed content URI, /data/app or /system/app.
            if (!install && hasRoot)
            {
                if ((MediaStoreHelper.isMixContentUri(gridView.getIAdapter().currentDir))
                    || gridView.getIAdapter().currentDir.equals("/data/app")
                    || gridView.getIAdapter().currentDir.equals("/system/app"))
                {
                    TaskTypes.Callbacks callbackLocal = AppImpl.tasks.itemCallback;
                    if (callbackLocal != null)
                    {
                        callbackLocal.removeItem(fileInfo);
                    }
                }
            }
        }

        if (hasRoot || install)
        {
            NotificationHelper.show(
                    CommonUtils.appContext, ResourceHelper.getText(install ? R.string.installation_completed : R.string.uninstallation_completed),
                    ResourceHelper.getString2(install ? R.string.installation_completed_desc
                            : R.string.uninstallation_completed_desc,
                            new Object[]{total, total}),
                    null, true, false, R.drawable.notification_task_done, 1111);

            // Only cursor-backed lists are checked; the media category of the current path decides
            // whether ClearPathRunnable is posted.
            if (gridView.getIAdapter() instanceof CursorItemList)
            {
                String mixPath = UriUtils.toFilePath(gridView.getIAdapter().currentDir);
                final int cat = MediaStoreHelper.categoryOfPath(mixPath);
                if (cat == 2097152 || cat == 16777216 || cat == 33554432 || cat == 524288)
                    gridView.uiHandler.post(new ClearPathRunnable(hub));
            }
        }
    }
}
