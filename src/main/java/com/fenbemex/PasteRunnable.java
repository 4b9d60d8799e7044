/*
 * Exports the logs; when nothing is exported it shows an empty-file toast, otherwise it posts
 * SendLogTask with the export to the app handler and then interrupts the host's worker thread.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import app.util.LogExporter;
import app.util.AppUtils;

final class PasteRunnable implements Runnable {
   private final NavigationHub host;

   PasteRunnable( NavigationHub host ) {
      this.host = host;
   }

   @Override
   public final void run() {
      NavigationHub host = this.host;
      FileInfo nfo = LogExporter.exportLogs();
      if ( nfo == null ) {
         AppUtils.postToast( R.string.file_empty );
      } else {
         AppImpl.getHandler().post( new SendLogTask( host, nfo ) );
         host.worker.interrupt();
      }
   }
}
