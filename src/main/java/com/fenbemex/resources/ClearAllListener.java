/*
 * Empties the recycle area: each click deletes the recycle directory of every storage from
 * getStorages(true) and reports that directory as removed through the shared task callback. If
 * deletion fails for one storage, the failure is only logged and the loop goes on to the next
 * storage.
 */
package com.fenbemex.resources;

import android.view.View;

import app.util.DebugLog;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.FileOperations;

import java.util.List;

final class ClearAllListener implements View.OnClickListener {
  static final View.OnClickListener CLEAR_ALL = new ClearAllListener();

  private ClearAllListener() {
  }

  @Override
  public final void onClick(final View v) {
    final TaskTypes.Callbacks callback = AppImpl.taskTypes.itemCallback;
    final List<Storages.Storage> storages = AppImpl.storages.getStorages(true);
    for (Storages.Storage storage : storages) {
      final String recycleRoot = Storages.getRecycleDir(storage);
      try {
        // A false result is turned into an exception, so the catch below logs it and onRemoved is
        // skipped for this storage.
        if (!FileOperations.deleteRecursively(recycleRoot)) {
          throw new Exception();
        }

        final FileInfo infoDir = FileInfo.create(ArchiveResolver.resolveNoCreate(recycleRoot),
            recycleRoot, true);
        callback.onRemoved(infoDir);
      } catch (Throwable e) {
        DebugLog.logErrorException("RecycleHelper", e);
      }
    }
  }
}
