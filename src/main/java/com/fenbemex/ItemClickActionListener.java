/*
 * Handles taps in the task popup. The tapped ListItem id picks one of three cases. An id that
 * names a known task reloads the grid for that task. The fixed id 13657 removes every history task
 * that is not running. Any other row is a file under a parent task, and that file alone is
 * restarted as a new task. The popup is dismissed after all three.
 */
package com.fenbemex;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.widgets.PageGridView;

import java.util.ArrayList;
import java.util.HashSet;

final class ItemClickActionListener implements AdapterView.OnItemClickListener
{
    private final PageGridView grid;
    private final ButtonsManager buttons;

    ItemClickActionListener(final ButtonsManager buttons, final PageGridView grid) {
        this.buttons = buttons;
        this.grid = grid;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long rowId) {
        final ButtonsManager manager = this.buttons;
        final PageGridView grid = this.grid;
        final ListItem listItem = (ListItem) adapterView.getAdapter().getItem(position);
        final int id = listItem.id;
        final TaskTypes.OperationTask task = AppImpl.tasks.getTask(id);
        // Pending messages for the task are dropped before the reload, so a stale update cannot
        // arrive after the new load is scheduled.
        if (task != null) {
            manager.taskHandler.removeMessages(task.id);
            manager.owner.scheduleLoad(grid, grid.getIAdapter().path, grid.getIAdapter().storage, task.id);
        } else if (id == 13657) {
            // The loop walks a copy, so removing tasks cannot change the list it is iterating.
            // Running tasks are left in place.
            final ArrayList<TaskTypes.OperationTask> list = new ArrayList<TaskTypes.OperationTask>(NavigationHub.getHistoryItems());
            for (int i = 0; i < list.size(); ++i) {
                final TaskTypes.OperationTask hubTask = list.get(i);
                if (!hubTask.isRunning()) {
                    manager.taskHandler.removeMessages(hubTask.id);
                    manager.owner.removeTask(hubTask);
                }
            }
            // The arguments -1 and false are passed unchanged to the visibility refresh once the
            // removals are done.
            manager.updateTasksVisibility(-1, false);
        } else {
            // Child rows built for an expanded task carry the parent task id in data[0] and the
            // FileInfo in data[1].
            final int parentId = (int) listItem.data[0];
            final FileInfo selectedFile = (FileInfo) listItem.data[1];
            final TaskTypes.OperationTask parentTask = AppImpl.tasks.getTask(parentId);
            final HashSet<FileInfo> set = new HashSet<FileInfo>();
            set.add(selectedFile);
            int newTaskId = 0;
            // Parent type 1 redoes the single file through startTaskAndRefresh, and type 2 through
            // moveItems. Any other type throws before any messages are removed.
            switch (parentTask.type) {
                case 1: {
                    newTaskId = manager.owner.startTaskAndRefresh(set, false);
                    break;
                }
                case 2: {
                    newTaskId = manager.owner.moveItems(set, false);
                    break;
                }
                default: {
                    throw new NullPointerException();
                }
            }
            // The parent's queued messages are cleared. The new task is then linked to the parent
            // through parentId before its load is scheduled.
            manager.taskHandler.removeMessages(parentTask.id);
            final TaskTypes.OperationTask newTask = AppImpl.tasks.getTask(newTaskId);
            newTask.parentId = parentId;
            manager.owner.scheduleLoad(grid, grid.getIAdapter().path, grid.getIAdapter().storage, newTask.id);
        }
        manager.owner.activity.popup.window.dismiss();
    }
}
