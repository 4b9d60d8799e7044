/*
 * Keeps a ".nomedia" marker in step with each item's hidden state: for a hidden item the marker is
 * created inside its path and added to the media store, and for a visible item it is deleted and
 * removed from the media store.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.MediaStoreHelper;

import java.util.Iterator;
import java.util.Set;

import app.util.DebugLog;
import app.util.PathUtils;

final class NoMediaCreator implements Runnable {
   private final Set items;

   NoMediaCreator( Set items ) {
      this.items = items;
   }

   @Override
   public final void run() {
      Iterator iterator = this.items.iterator();

      while ( iterator.hasNext() ) {
         FileInfo item = (FileInfo)iterator.next();
         String path = item.path + "/" + ".nomedia";

         try {
            if ( item.isHidden() ) {
               FileInfo noMedia = FileOperations.createFile( path, 0 );
               if ( noMedia != null ) {
                  MediaStoreHelper.addMediaEntry( noMedia, false );
               }
            } else {
               FileInfo file = FileInfo.create( item.provider, path, false );
               // The media entry is removed only when delete reports success.
               if ( file.delete() ) {
                  MediaStoreHelper.removeMediaEntry( file );
               }
            }
         } catch ( Throwable e ) {
            DebugLog.logErrorFormat( "HUB", "CREATE_NO_MEDIA", PathUtils.describeError( e ) );
         }
      }

   }
}
