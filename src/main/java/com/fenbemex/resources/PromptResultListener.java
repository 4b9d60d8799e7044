/*
 * Records the user's answer to an item prompt on the task, then either asks for a new name or
 * resumes the task.
 */
package com.fenbemex.resources;

import com.fenbemex.fileinfo.FileInfo;

final class PromptResultListener implements TaskTypes.Callbacks.ResultCallback {
   private final TaskTypes owner;
   private final FileInfo item;
   private final TaskTypes.OperationTask task;

   PromptResultListener(TaskTypes owner, FileInfo item, TaskTypes.OperationTask task) {
      this.owner = owner;
      this.item = item;
      this.task = task;
   }

   @Override
   public final void onResult(Object[] results) {
      TaskTypes owner = this.owner;
      FileInfo item = this.item;
      TaskTypes.OperationTask task = this.task;
      // Index 0 must hold the choice as an Integer and index 1 the checkbox state as a Boolean, or
      // the casts fail.
      int choice = (Integer)results[0];
      boolean checked = (Boolean)results[1];
      // Remote and local items keep separate answers on the task, so one kind of prompt does not
      // overwrite the other's.
      if (item.remote) {
         task.remoteChecked = checked;
         task.remoteResult = choice;
      } else {
         task.localChecked = checked;
         task.localResult = choice;
      }

      // Choice 5 hands over to a name prompt whose NameResultListener refreshes and resumes the
      // task; choice 0 refreshes the task but neither notifies nor queues it.
      if (choice == 5) {
         owner.itemCallback.onItemPrompt(item, new NameResultListener(owner, task));
      } else {
         task.refresh();
         if (choice != 0) {
            if (owner.service != null) {
               QueueHelper.showProgressNotification(owner.service, task);
            } else {
               owner.queueTask(task);
            }
         }

      }
   }
}
