/*
 * Adds up the byte totals and item counts for a set of FileInfo entries, and reports progress to
 * the main thread. Remote entries are walked recursively, and each child is scanned the same way.
 * Other entries add their extraSize and block-aligned size, and are counted in counts.x; remote
 * ones are counted in counts.y. The run method must be what starts the scan, since scanItem reads
 * the worker thread that run records.
 */
package app.util;

import android.graphics.Point;
import android.os.Handler;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.Storages;

import java.util.Set;

public final class FolderSizeTask implements Runnable {
   /**
    * These totals are reset at the start of each run and read by the posted progress runnable.
    */
   long fileBytes;
   long diskBytes;
   Point counts;
   ScanListener listener;
   boolean recurse;
   /**
    * This is set at the start of run; interrupting that thread stops further descent at the next
    * scanItem.
    */
   private Thread worker;
   /**
    * This limits progress posts to about one every 100 ms, shared by both branches of scanItem.
    */
   private long lastUpdate = 0L;
   private final Handler handler;
   private Set<FileInfo> items;

   public FolderSizeTask(Set<FileInfo> items, boolean recurse, ScanListener listener) {
      this.items = items;
      this.listener = listener;
      // A handler of its own, so dropping queued updates drops only this task's.
      this.handler = new Handler(AppImpl.getMainHandler().getLooper());
      this.recurse = recurse;
   }

   private void scanItem(FileInfo fileInfo) {
      if (worker.isInterrupted()) {
         return;
      }
      if (fileInfo.remote) {
         // The progress check runs before descending, so the count can be shown while a large
         // folder is walked.
         counts.y++;

         long now = System.currentTimeMillis();
         if (now - lastUpdate > 100) {
            lastUpdate = now;
            postProgress(false);
         }
         try {
            // Walk the children; each one is counted by the callback itself
            final CloudService.ItemFilter filter = new CloudService.ItemFilter() {
               @Override
               public final boolean acceptItem(FileInfo subFile) {
                  FolderSizeTask.this.scanItem(subFile);
                  // Each child has already been scanned inside the callback, and the callback
                  // returns false for every one of them.
                  return false;
               }
            };
            FileOperations.traverseDir(fileInfo.path, filter);
         } catch (Exception ignored) {
         }
      } else {
         FolderSizeTask fs = FolderSizeTask.this;
         fs.fileBytes += fileInfo.extraSize;
         fs.diskBytes += Storages.getBlockAlignedSize(fileInfo);
         counts.x++;
         long t = System.currentTimeMillis();
         if (t - lastUpdate > 100) {
            lastUpdate = t;
            postProgress(false);
         }
      }
   }

   private void postProgress(boolean isFinal) {
      // Pending updates are dropped before the new one is posted, so at most one progress runnable
      // is queued. The final post therefore replaces any progress update that has not run yet.
      handler.removeCallbacksAndMessages(null);
      handler.post(new ItemActionRunnable(this, isFinal));
   }

   @Override
   public final void run() {
      worker = Thread.currentThread();
      try {
         fileBytes = 0L;
         diskBytes = 0L;
         counts = new Point(0, 0);
         for (FileInfo item : items) {
            scanItem(item);
         }
         postProgress(true);
      } catch (Throwable err) {
         if (listener != null) {
            listener.onError(err);
         }
      }
   }

   public interface ScanListener {
      void onEntry(String primary, String secondary, String details);

      void onError(Throwable error);

      void onNotice(String primary, String secondary, String details);
   }
}
