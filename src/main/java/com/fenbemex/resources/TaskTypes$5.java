/*
 * Item filter that runs TaskTypes.processChild on each listed child with the captured path, task
 * and copy plan, and always returns false; the work happens as a side effect of visiting each
 * child.
 */
package com.fenbemex.resources;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;

final class TaskTypes$5 extends CloudService.ItemFilter {
   final TaskTypes owner;
   final String path;
   final TaskTypes.OperationTask task;
   final Storages.CopyPlan plan;

   TaskTypes$5(TaskTypes owner, String path, TaskTypes.OperationTask task, Storages.CopyPlan plan) {
      this.owner = owner;
      this.path = path;
      this.task = task;
      this.plan = plan;
   }

   @Override
   public final boolean acceptItem(FileInfo item) {
      TaskTypes.processChild(this.owner, item, this.path, this.task, this.plan);
      return false;
   }
}
