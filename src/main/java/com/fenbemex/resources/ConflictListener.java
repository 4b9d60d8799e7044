/*
 * Answers a conflict callback by passing the source and task to the task's owner for resolution
 * with code 4.
 */
package com.fenbemex.resources;

import com.fenbemex.fileinfo.FileInfo;

final class ConflictListener implements TaskTypes.ConflictCallback {
   private final TaskTypes.OperationTask task;

   ConflictListener(TaskTypes.OperationTask task) {
      this.task = task;
   }

   @Override
   public final void onItemsChosen(FileInfo source, FileInfo existing) {
      TaskTypes.OperationTask task = this.task;
      // A null existing item, a local source whose extraSize differs, or a cancelled task each
      // skip resolution.
      if (existing != null && (source.remote || source.extraSize == existing.extraSize) && !task.isCancelled()) {
         task.owner.resolveConflict(source, task, 4);
      }

   }
}
