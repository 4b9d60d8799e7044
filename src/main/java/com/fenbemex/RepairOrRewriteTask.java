/*
 * Runs a repair or a rewrite on the service as a progress action: repair calls getAccountInfo,
 * rewrite calls getRootItem with the progress listener, and the resulting item is announced to the
 * media notifier and logged.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.test.R;

import app.util.DebugLog;
import app.util.AppUtils;

final class RepairOrRewriteTask implements ProgressDialogHelper.ProgressAction {
   private final boolean repair;
   private final CloudService task;

   RepairOrRewriteTask( boolean repair, CloudService task ) {
      this.repair = repair;
      this.task = task;
   }

   @Override
   public final void execute( ProgressListener listener ) {
      boolean repair = this.repair;
      CloudService task = this.task;

      try {
         FileInfo result;
         if ( repair ) {
            result = task.getAccountInfo();
         } else {
            result = task.getRootItem( listener );
         }

         MediaNotifier.notifyAdded( result );
         DebugLog.logDebugTag( "HUB", ( repair ? "Repaired" : "Rewrote" ) + " successfully." + result );
         // Cancellation is checked only after the work finishes; the thrown InterruptedException
         // lands in the catch below, so a cancelled run is logged as an error and shows the
         // failure toast rather than done.
         if ( ProgressDialogHelper.isCancelled() ) {
            throw new InterruptedException();
         } else {
            AppUtils.postToast( R.string.done );
         }
      } catch ( Exception e ) {
         DebugLog.logErrorThrowable( "HUB", repair ? "REPAIR" : "REWRITE", e );
         AppUtils.postToast( R.string.failed );
      }
   }
}
