/*
 * Restores the items of each recycle batch on a progress-dialog worker, then hands the result to
 * the grids on the UI thread. For every batch the task restores its children one at a time through
 * the task manager and checks for cancellation after each one. Once a batch is valid, its info
 * item is deleted and both removals and a done status go to the shared item callback. Any failure
 * or cancellation stops the whole loop, logs the error and posts a failure toast.
 */
package com.fenbemex;

import java.util.List;

import app.util.AppUtils;
import app.util.DebugLog;
import com.fenbemex.resources.RecycleHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.test.R;

final class BatchOperationTask implements ProgressDialogHelper.ProgressAction
{
    private final NavigationHub owner;
    private final List tasks;

    BatchOperationTask(
            NavigationHub nav, List batches)
    {
        owner = nav;
        tasks = batches;
    }

    @Override
    public final void execute(ProgressListener p1)
    {
        NavigationHub act = owner;
        List tasksLoc = tasks;
        // Read once so the whole run reports to the same callback; it may be null, so every use
        // below is guarded.
        TaskTypes.Callbacks tCallback = AppImpl.tasks.itemCallback;

        try
        {
            for (Object obj : tasksLoc)
            {
                RecycleHelper.Batch info = (RecycleHelper.Batch) obj;
                for (Object obj2 : info.items)
                {
                    RecycleHelper.RecycleItem childInfo = (RecycleHelper.RecycleItem) obj2;
                    act.getTaskManager().restoreItem(info, childInfo, tCallback);
                    // Checked after each item, so the item just restored stays restored while the
                    // rest of this batch and all later batches are skipped.
                    if (ProgressDialogHelper.isCancelled())
                    {
                        // Thrown only to leave both loops at once; the catch below treats it like
                        // any other failure.
                        throw new InterruptedException();
                    }
                }
                act.getTaskManager();
                if (info.valid)
                {
                    // Only valid batches lose their info item; an invalid batch keeps it even
                    // after its children were restored.
                    info.infoItem.deleteRecursively();
                    if (tCallback != null)
                    {
                        tCallback.removeItem(info.dataItem);
                        tCallback.removeItem(info.infoItem);
                    }
                }
                if (tCallback != null)
                {
                    tCallback.update(0, false, false, null, ResourceHelper.getText(R.string.done), 0, null);
                }
            }
        }
        catch (Throwable e)
        {
            DebugLog.logErrorException("HUB", e);
            AppUtils.postToast(Integer.valueOf(R.string.failed));
        }
        // Runs after failure or cancellation too, so the grids always refresh with whatever was
        // restored.
        act.activity.runOnUiThread(new ApplyToGridsRunnable(act, tCallback));
    }
}
