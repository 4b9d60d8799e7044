/*
 * Handles a long press on a bookmark entry by opening its path after the drawer closes; folder
 * records leave the press unhandled.
 */
package com.fenbemex;

import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.ListItem;

import app.util.AppUtils;

final class ItemLongClick implements AdapterView.OnItemLongClickListener {
   private final NavigationHub host;

   ItemLongClick( NavigationHub host ) {
      this.host = host;
   }

   @Override
   public final boolean onItemLongClick( AdapterView parent, View view, int position, long id ) {
      NavigationHub host = this.host;
      ListItem item = null;
      // An empty adapter gives no item, and returning false leaves the press unconsumed; a record
      // found under kind 14 that is a folder returns false in the same way.
      if ( host.bookmarkList.getAdapter().getCount() > 0 ) {
         item = (ListItem)host.bookmarkList.getAdapter().getItem( position );
      }

      if ( item == null ) {
         return false;
      } else {
         String path = (String)item.getData( 0 );
         UriRecord record = AppImpl.uriRegistry.findRecord( path, 14 );
         if ( record != null && record.isFolder() ) {
            return false;
         } else {
            AppUtils.vibrate2( 15 );
            if ( !AppImpl.prefs.isFixedDrawerAllowed() ) {
               host.drawer.animateToggle( true, false );
            }

            Handler handler = host.activity.getUiRoot().uiHandler;
            OpenPathTask navigator = new OpenPathTask( host, path );
            // The open waits 240 ms when a non-fixed drawer is closing and animations are on,
            // which gives the drawer time to close; otherwise it waits 10 ms.
            handler.postDelayed( navigator, !AppImpl.prefs.isFixedDrawerAllowed() && AppImpl.prefs.getAnimations() ? 240L : 10L );
            return true;
         }
      }
   }
}
