/*
 * Progress listener for one operation task on a cloud provider. It reports byte progress and the
 * current path to the owner, and throws InterruptedException to stop the transfer once the task is
 * cancelled. On completion it fetches the item's metadata from the provider and passes it to the
 * owner's item callback. Name clashes go to TaskTypes.resolveExisting together with the source
 * captured here.
 */
package com.fenbemex.resources;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;

final class TaskTypes$12 extends ProgressListener {
   final TaskTypes owner;
   final FileInfo source;
   final TaskTypes.OperationTask task;
   final CloudService provider;
   /**
    * Last completed item, fetched in onProgressDone and replaced on each completion.
    */
   FileInfo item;

   TaskTypes$12(TaskTypes owner, FileInfo source, TaskTypes.OperationTask task, CloudService provider) {
      this.owner = owner;
      this.source = source;
      this.task = task;
      this.provider = provider;
   }

   @Override
   public final int onFileExists(FileInfo existing, String path, TaskTypes.ExistsResult result) {
      return TaskTypes.resolveExisting(this.owner, this.source, path, this.task, result);
   }

   @Override
   public final void onProgress(long progress, long size) {
      try {
         if (this.task.isCancelled()) {
            throw new InterruptedException();
         }
         this.owner.updateProgress(progress, this.task, false);
      } catch (Throwable e) {
         // Any failure, including one raised by the owner's update, propagates unchanged rather
         // than wrapped.
         throw rethrow(e);
      }
   }

   @Override
   public final void onProgressDone(String path, boolean directory) {
      this.item = this.provider.getItemMetadata(path);
      this.owner.itemCallback.onItem(this.item);
   }

   @Override
   public final void onProgressPath(String path, boolean directory) {
      try {
         // The pause check runs first and the cancel check second, and only then are the current
         // path and target updated.
         TaskTypes.applyPause(this.task.pauseFlag, directory);
         if (this.task.isCancelled()) {
            throw new InterruptedException();
         }
         this.task.currentPath = path;
         // The owner receives both the path being processed and the task's target path.
         this.owner.updateTarget(this.task, path, this.task.targetPath);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   // rethrows checked exceptions from methods that cannot declare them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
