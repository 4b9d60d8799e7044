/*
 * Progress listener for moving one source tree to a target provider. For each reported path, it
 * maps the part after basePath to the same relative place under the source's path and resolves
 * name clashes through TaskTypes.resolveExisting. Finished items go to the owner's item callback.
 * It also corrects the task's byte total when a size first arrives, and throws
 * InterruptedException once the task is cancelled.
 */
package com.fenbemex.resources;

import app.util.AppUtils;

import android.text.TextUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;

final class TaskTypes$6 extends ProgressListener {
   final TaskTypes owner;
   final TaskTypes.OperationTask task;
   final long expectedBytes;
   final FileInfo source;
   final String basePath;
   final CloudService targetProvider;
   final CloudService resultProvider;
   private FileInfo newItem;
   private FileInfo doneItem;
   private String relativePath;

   TaskTypes$6(TaskTypes owner, TaskTypes.OperationTask task, long expectedBytes, FileInfo source, String basePath, CloudService targetProvider, CloudService resultProvider) {
      this.owner = owner;
      this.task = task;
      this.expectedBytes = expectedBytes;
      this.source = source;
      this.basePath = basePath;
      this.targetProvider = targetProvider;
      this.resultProvider = resultProvider;
   }

   @Override
   public final void onProgress(long progress, long size) {
      try {
         if (this.task.isCancelled()) {
            throw new InterruptedException();
         }

         // The task's total takes the size reported for this item in place of the source's
         // extraSize, once: only while it still equals expectedBytes.
         if (this.task.total == this.expectedBytes) {
            // Example: a total of 1000 equal to expectedBytes, a source extraSize of 200 and a
            // reported size of 300 give a total of 1100; later calls see 1100 and leave it alone.
            this.task.total += size - this.source.extraSize;
         }

         this.owner.updateProgress(progress, this.task, false);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   @Override
   public final void onProgressDone(String path, boolean directory, long size, long extraSize) {
      // Finished items are built on resultProvider, a separate field from targetProvider, which
      // onProgressPath uses for mapped paths.
      this.doneItem = FileInfo.create(this.resultProvider, path, directory);
      this.doneItem.extraSize = extraSize;
      this.doneItem.provider.updateSize(this.doneItem, size, false);
      this.owner.itemCallback.onItem(this.doneItem);
   }

   @Override
   public final void onProgressFi(FileInfo item) {
      this.owner.itemCallback.onItem(item);
   }

   @Override
   public final String onProgressPath(String path, boolean directory, long size, long extraSize) throws InterruptedException {
      if (this.task.isCancelled()) {
         throw new InterruptedException();
      }

      // path must start with basePath, or substring throws. For example, basePath /a and path
      // /a/b/c give /b/c, which is appended to source.path.
      this.relativePath = path.substring(this.basePath.length());
      this.newItem = FileInfo.create(this.targetProvider, AppUtils.joinPath(this.source.path, this.relativePath), directory);
      this.newItem.setSize(size);
      this.newItem.extraSize = extraSize;
      TaskTypes.ExistsResult result = new TaskTypes.ExistsResult();
      // resolveExisting writes the chosen name into result.path; its return value is not used
      // here.
      TaskTypes.resolveExisting(this.owner, this.newItem, path, this.task, result);
      String newName = result.path;
      // An empty name is returned straight away, so the pause and the target update are skipped.
      if (TextUtils.isEmpty(newName)) {
         return newName;
      }

      TaskTypes.applyPause(this.task.pauseFlag, directory);
      this.owner.updateTarget(this.task, this.newItem.path, newName);
      return newName;
   }

   // rethrows checked exceptions from methods that cannot declare them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
