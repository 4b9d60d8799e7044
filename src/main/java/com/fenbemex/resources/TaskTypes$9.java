package com.fenbemex.resources;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;

import java.io.File;

/**
 * Same per-item permission pass into destDir as the other permission filter; every item is
 * rejected after processing.
 */
final class TaskTypes$9 extends CloudService.ItemFilter {
   final TaskTypes owner;
   final File destDir;

   TaskTypes$9(TaskTypes owner, File destDir) {
      this.owner = owner;
      this.destDir = destDir;
   }

   @Override
   public final boolean acceptItem(FileInfo item) {
      FileInfo result = RootHelper.getInstance().setPermissions(item, new File(this.destDir.getPath(), item.getName()));
      // Only non-null results reach the item callback; the move then removes the copied item, so
      // an item that was not copied stays in the source folder.
      if (result != null) {
         this.owner.itemCallback.onItem(result);
         item.deleteRecursively();
      }

      return false;
   }
}
