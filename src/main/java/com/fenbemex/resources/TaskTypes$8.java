/*
 * Item filter that has RootHelper set permissions for each item against the same name inside
 * destDir. It reports any non-null result to the owner's item callback and always returns false.
 */
package com.fenbemex.resources;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;

import java.io.File;

final class TaskTypes$8 extends CloudService.ItemFilter {
   final TaskTypes owner;
   final File destDir;

   TaskTypes$8(TaskTypes owner, File destDir) {
      this.owner = owner;
      this.destDir = destDir;
   }

   @Override
   public final boolean acceptItem(FileInfo item) {
      FileInfo result = RootHelper.getInstance().setPermissions(item, new File(this.destDir.getPath(), item.getName()));
      if (result != null) {
         this.owner.itemCallback.onItem(result);
      }

      return false;
   }
}
