/*
 * Checks an extraction key away from the UI thread, then starts or rejects the extraction. It
 * removes an item named by the key and looks up the archive path with a callback that holds the
 * key. If neither call throws, it posts the extraction 300 ms later and closes the dialog. Any
 * Throwable is logged, removeItem is called with null, and a wrong-key toast is shown while the
 * dialog stays open.
 */
package com.fenbemex;

import android.app.Activity;

import java.util.Properties;

import app.util.DebugLog;
import app.util.PathUtils;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;

final class KeyExecutionTask implements Runnable {
    private final BrowseController controller;
    /**
     * ExtractOptionsClickListener passes its targetDestination here and its destination as
     * targetDestination, so this is the service the key is checked against.
     */
    private final CloudService destination;
    private final String key;
    private final FileInfo archiveItem;
    private final TaskTypes.OperationTask task;
    private final String path;
    private final CloudService targetDestination;
    private final Properties properties;
    private final FormDialog dialog;
    private final Activity activity;

    KeyExecutionTask(BrowseController controller, CloudService destination, String key, FileInfo archiveItem, TaskTypes.OperationTask task, String path, CloudService targetDestination, Properties properties, FormDialog dialog, Activity activity) {
        this.controller = controller;
        this.destination = destination;
        this.key = key;
        this.archiveItem = archiveItem;
        this.task = task;
        this.path = path;
        this.targetDestination = targetDestination;
        this.properties = properties;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            destination.removeItem(key);
            destination.findItem(archiveItem.path, new BrowseController$1(controller, key));
            controller.handler.postDelayed(new DelayedPropertiesRunnable(controller, task, path, targetDestination, key, properties), 300);
            // Dismissal is posted to the controller's handler rather than called from this worker
            // thread.
            controller.handler.post(dialog::dismiss);
        } catch (Throwable th) {
            DebugLog.logErrorFormat("ExecuteUtil", "EUK", PathUtils.getErrorMessage(th));
            destination.removeItem(null);
            controller.handler.post(new WrongKeyToastRunnable(activity));
        }
    }
}
