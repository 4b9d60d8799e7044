/*
 * Bridges background file operations to the browse activity. The operation engine calls these
 * TaskTypes.Callbacks methods, and each one either updates shared dialog state or posts a small
 * task to AppImpl.uiHandler, so views change on the UI thread. attach must be called first: it
 * creates the OperationDialog that most callbacks test, and a null activity clears it.
 * onShowDialog records which task the dialog follows, and message, path, progress and update
 * callbacks for any other task id are dropped. Item add and remove events patch the matching grids
 * and schedule a debounced full refresh.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.FileExistsDialog;
import com.fenbemex.dialog.OperationDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import java.util.Set;

import app.util.DebugLog;

/**
 * Relays file operation progress to the browse activity's dialogs and grids
 */
public final class OperationProgressHandler implements TaskTypes.Callbacks {
    /**
     * Set by attach; while it is null, most callbacks return early.
     */
    BrowseActivity activity;
    /**
     * Created in attach; its operationType holds the id of the task being displayed, and
     * onShowDialog sets it to 0 when the dialog is hidden.
     */
    OperationDialog dialog;
    /**
     * Source and target of the latest overwrite question, returned by getItems so the posted
     * dialog task can read them.
     */
    FileInfo[] items;
    /**
     * While this dialog is showing, askOverwrite declines any new question.
     */
    FileExistsDialog operation;

    // Refreshes the views of all grids
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs after a delay, so the activity may have been detached or its pages dropped by
            // then.
            if (activity == null || activity.pages == null) {
                return;
            }

            for (PageGridView gridView : activity.pages.getGrids()) {
                if (activity.navigation != null) {
                    activity.navigation.updateView(gridView, gridView.getIAdapter().getItems(), false);
                }
                // Set after updateView, so the empty message matches the grid's count after the
                // refresh.
                gridView.setShowEmptyMessage(gridView.getCount() == 0);
            }
        }
    };

    @Override
    public final void cancelOperation() {
        if (dialog != null) {
            // The task is looked up by the id the dialog is tracking, so cancel stops the
            // operation being shown.
            TaskTypes.OperationTask task = AppImpl.fileManager.getTask(dialog.operationType);
            AppImpl.fileManager.cancelTask(task, true);
            dialog.dismiss();
        }
    }

    @Override
    public final void onOperationFinished(int mode, boolean isMove, boolean refreshData, String excludePath,
                                          String includePath, int taskId, Set<String> fileSet) {
        // A detached handler drops the event. Otherwise the grid refresh runs later on the UI
        // handler, with every parameter passed through.
        if (activity == null) {
            return;
        }

        AppImpl.uiHandler.post(new GridRefreshTask(this, taskId, fileSet, isMove, mode, refreshData, excludePath, includePath));
    }

    @Override
    public final void attach(BrowseActivity browseActivity) {
        activity = browseActivity;
        if (activity == null) {
            dialog = null;
        } else {
            // Each attach builds a fresh dialog; its OK, cancel and dismiss listeners hold this
            // handler and act on its current state.
            dialog = new OperationDialog(activity);
            dialog.okListener = new ThreadedCancelClickListener(this);
            dialog.cancelListener = new TaskStopClickListener(this);
            dialog.setOnDismissListener(new ResetProgressDismissListener(this));
        }
    }

    @Override
    public final boolean askOverwrite(FileInfo source, FileInfo target, int type,
         TaskTypes.Callbacks.ResultCallback ret) {
       // One overwrite question at a time: false tells the caller nothing was posted, and true
       // means the posted dialog task will answer through ret.
       if(operation!=null&&operation.isShowing()) {
          return false;
       }
       
       // Stored before posting, so the dialog task and getItems see this pair.
       items=new FileInfo[] {source, target};
          AppImpl.uiHandler.post(new OverwriteDialogTask(this, type, source, target, ret));
       return true;
    }

    
    @Override
    public final FileInfo[] getItems() {
        return items;
    }
    
    @Override
    public final void deliverResult(FileInfo item, TaskTypes.Callbacks.ResultCallback callback) {
        AppImpl.uiHandler.post(new RenameDialogTask(this, item, callback));
    }

    @Override
    public final void releaseGrid(PageGridView gridPageView) {
        // Grids are compared by view id. The visible grid is navigated to null instead; any other
        // grid is suspended, loses its selection and is flagged, and onItemAdded and onItemRemoved
        // skip flagged grids.
        if (activity.getCurrentGrid().getId() == gridPageView.getId()) {
            if (activity.navigation != null) {
                activity.navigation.navigateTo(null);
            }
        } else {
            gridPageView.getIAdapter().suspend();
            gridPageView.getIAdapter().selection.clear();
            gridPageView.getIAdapter().suspended = true;
        }
    }

    /**
     * Needs attach with a non-null activity first; if that activity is finishing, nothing is
     * shown.
     */
    final void showOperationDialog(TaskTypes.OperationTask task) {
        if (dialog == null) {
            // showOperationDialog needs attach with a non-null activity first.
            throw new NullPointerException("Null operation dialog!");
        } else if (!dialog.activity.isFinishing()) {
            OperationDialog target = dialog;
            // pendingCount takes the task type and is then read back to choose the copy-or-move
            // layout.
            target.pendingCount = task.type;
            // The target row is shown only for two-path operations, otherwise hidden.
            target.findViewById(R.id.to_row).setVisibility(TaskTypes.isCopyOrMove(target.pendingCount) ? View.VISIBLE : View.GONE);
            target.toView.setVisibility(TaskTypes.isCopyOrMove(target.pendingCount) ? View.VISIBLE : View.GONE);

            // Pause state and both button listeners are set again on every show, so the pause
            // button acts on this task.
            dialog.setPaused(task.paused);
            OperationDialog current = dialog;
            TaskCancelClickListener cancelListener = new TaskCancelClickListener(this);

            current.cancelButton.setOnClickListener(cancelListener);
            current.pauseButton.setOnClickListener(new TaskResumeClickListener(this, task));
            current.show();
        }
    }

    /** Reloads the grid's list, as a cursor-backed list needs after a delete. */
    final void refreshGrid(PageGridView gridView) {
        if (activity.navigation != null) {
            activity.navigation.reloadView(gridView);
        }
    }

    @Override
    public final void onItemRemoved(FileInfo item) {
        // Both activity and item must be present. Navigation history is updated before any grid
        // work, even when pages is null.
        if (activity == null) {
            return;
        }
        if (item == null) {
            return;
        }
        
        if (activity.navigation != null) {
            activity.navigation.updateHistory(item, true);
        }

        if (activity.pages == null) {
            return;
        }

        // Only grids that are not suspended are touched. A grid showing the removed path itself
        // gets a label update; a grid on the parent directory or on a search path loses the row.
        for (PageGridView gridView : activity.pages.getGrids()) {
            if (!gridView.getIAdapter().suspended) {
                if (gridView.getIAdapter().path.equals(item.path)) {
                    AppImpl.uiHandler.post(new LabelUpdateTask(this, item, gridView));
                } else if (gridView.getIAdapter().path.equals(item.getParentPath()) ||
                           Storages.isSearchPath(gridView.getIAdapter().path)) {
                    // The list reloads itself; the removed row has nothing left to redraw. The list
                    // changes on the UI thread, between layouts.
                    AppImpl.uiHandler.post(() -> gridView.getIAdapter().removeItem(item));
                    // Debounce: each event cancels the pending refresh and schedules a new one, so
                    // removals arriving 100 ms apart run refreshRunnable once, 300 ms after the
                    // last.
                    AppImpl.uiHandler.removeCallbacks(refreshRunnable);
                    AppImpl.uiHandler.postDelayed(refreshRunnable, 300L);
                }
            }
        }
    }

    @Override
    public final void onButtonsChanged() {
        if (dialog != null) {
            // With no dialog, a change of buttons is ignored.
            dialog.buildLayout();
        }
    }

    @Override
    public final void onItemAdded(FileInfo item) {
        if (activity == null) {
            return;
        }
        if (item == null) {
            return;
        }

        if (activity.navigation != null) {
            activity.navigation.updateHistory(item, false);
        }

        if (activity.pages == null) {
            return;
        }
        for (PageGridView gridView : activity.pages.getGrids()) {
            if (!gridView.getIAdapter().suspended &&
                gridView.getIAdapter().path.equals(item.getParentPath())) {
                // getItemSection gives the new item's row; a negative value skips the row update,
                // but the refresh is still scheduled.
                int index = gridView.getIAdapter().getItemSection(item);
                if (index >= 0) {
                    AppImpl.uiHandler.post(new ItemUpdateTask2(gridView, index));
                }
                AppImpl.uiHandler.removeCallbacks(refreshRunnable);
                AppImpl.uiHandler.postDelayed(refreshRunnable, 300L);
            }
        }
    }

    @Override
    public final void onMessage(TaskTypes.OperationTask task, String message) {
        if (dialog != null) {
            // Events from any task other than the one recorded by onShowDialog are dropped.
            if (dialog.operationType != task.taskId) {
                return;
            }
            AppImpl.uiHandler.post(new DialogTextUpdateTask(this, message));
        }
    }

    @Override
    public final void onPathChanged(TaskTypes.OperationTask task, String oldDir, String newDir) {
        if (dialog != null) {
            if (dialog.operationType != task.taskId) {
                return;
            }
            AppImpl.uiHandler.post(new DialogNamesUpdateTask(this, task, oldDir, newDir));
        }
    }

    @Override
    public final void onProgressUpdate(TaskTypes.OperationTask task, long total, long current, float speed, String fileName) {
        if (dialog != null) {
            if (dialog.operationType != task.taskId) {
                return;
            }
            AppImpl.uiHandler.post(new ProgressUpdateTask(this, task, total, current, speed, fileName));
        }
    }

    @Override
    public final void onShowDialog(TaskTypes.OperationTask task, boolean show) {
        // Called before attach, or after attach(null), this only logs.
        if (dialog == null) {
            DebugLog.logErrorText("Must not be NULL!");
            return;
        }
        if (!show) {
            // Hiding only clears the tracked id, so later callbacks for that task are dropped; the
            // dialog is not dismissed here.
            dialog.operationType = 0;
            return;
        }
        // The id is set at once, before the show task is posted, so progress callbacks that arrive
        // in between already pass the id check.
        dialog.operationType = task.taskId;

        AppImpl.uiHandler.post(new TaskDialogShowTask(this, task));
    }

    @Override
    public final void onTaskUpdate(TaskTypes.OperationTask task) {
        if (dialog != null) {
            if (dialog.operationType != task.taskId) {
                return;
            }
            AppImpl.uiHandler.post(new TaskTimeUpdateTask(this, task));
        }
    }
}
