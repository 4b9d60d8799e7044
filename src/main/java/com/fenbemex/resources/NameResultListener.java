/*
 * Receives a chosen name for an operation task and stores it as the task's target name, then
 * refreshes the task. It then shows the task's progress notification through the owner's service,
 * or queues the task on the owner when there is no service.
 */
package com.fenbemex.resources;

final class NameResultListener implements TaskTypes.Callbacks.ResultCallback {
   private final TaskTypes owner;
   private final TaskTypes.OperationTask task;

   NameResultListener(TaskTypes owner, TaskTypes.OperationTask task) {
      this.owner = owner;
      this.task = task;
   }

   @Override
   public final void onResult(Object[] results) {
      TaskTypes owner = this.owner;
      TaskTypes.OperationTask task = this.task;
      task.targetName = (String)results[0];
      task.refresh();
      if (owner.service != null) {
         QueueHelper.showProgressNotification(owner.service, task);
      } else {
         owner.queueTask(task);
      }
   }
}
