/*
 * Receives progress from a background job: an empty argument array hides the navigator on the UI
 * thread, and any other array must hold an id String and a FileInfo, which are posted to the UI
 * handler as an ItemUpdateTask. Every call returns true.
 */
package com.fenbemex;

import app.util.SettingKeys;
import com.fenbemex.fileinfo.FileInfo;

final class JobProgressHandler implements SettingKeys.ArgsPredicate {
   private final NavigationHub host;

   JobProgressHandler( NavigationHub host ) {
      this.host = host;
   }

   @Override
   public final boolean accept( Object[] args ) {
      NavigationHub host = this.host;
      if ( args.length == 0 ) {
         host.activity.runOnUiThread( () -> {
            host.hideNavigator();
         } );
         return true;
      } else {
         String id = (String)args[0];
         FileInfo item = (FileInfo)args[1];
         host.activity.getUiRoot().uiHandler.post( new ItemUpdateTask( host, id, item ) );
         return true;
      }
   }
}
