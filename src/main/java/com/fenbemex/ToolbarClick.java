/*
 * Mode 1 closes a non-fixed drawer and posts ClearListTask after 220 ms; any other mode passes the
 * clicked view to showBookmarkMenu.
 */
package com.fenbemex;

import android.view.View;

final class ToolbarClick implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final int mode;

   ToolbarClick( NavigationHub host, int mode ) {
      this.host = host;
      this.mode = mode;
   }

   @Override
   public final void onClick( View v ) {
      NavigationHub host = this.host;
      if ( this.mode == 1 ) {
         // The drawer may be null, so it is toggled only when it is present.
         if ( host.drawer != null && !AppImpl.prefs.isFixedDrawerAllowed() ) {
            host.drawer.animateToggle( true, false );
         }

         host.activity.getUiRoot().uiHandler.postDelayed( new ClearListTask( host ), 220L );
      } else {
         host.showBookmarkMenu( v );
      }
   }
}
