/*
 * A lighter progress listener for an operation task. It forwards byte progress to the owner and
 * records the current path on the task, honouring the pause flag. It aborts with
 * InterruptedException once the task is cancelled. Unlike TaskTypes$12, it reports no completed
 * items and makes no target update.
 */
package com.fenbemex.resources;

import com.fenbemex.ProgressListener;

final class TaskTypes$13 extends ProgressListener {
   final TaskTypes owner;
   final TaskTypes.OperationTask task;

   TaskTypes$13(TaskTypes owner, TaskTypes.OperationTask task) {
      this.owner = owner;
      this.task = task;
   }

   @Override
   public final void onProgress(long progress, long size) {
      try {
         if (this.task.isCancelled()) {
            throw new InterruptedException();
         }
         this.owner.updateProgress(progress, this.task, false);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   @Override
   public final void onProgressPath(String path, boolean directory) {
      try {
         TaskTypes.applyPause(this.task.pauseFlag, directory);
         if (this.task.isCancelled()) {
            throw new InterruptedException();
         }
         this.task.currentPath = path;
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   // rethrows checked exceptions from methods that cannot declare them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
