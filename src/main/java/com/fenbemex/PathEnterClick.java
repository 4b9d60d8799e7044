/*
 * Opens a location entered in the path dialog: local paths are cleaned and normalized, other text
 * is parsed as a URI, and the host opens the result before the dialog closes.
 */
package com.fenbemex;

import android.view.View;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.AppUtils;
import app.util.UriUtils;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

final class PathEnterClick implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final MiEditText pathField;
   private final FormDialog dialog;

   PathEnterClick( NavigationHub host, MiEditText pathField, FormDialog dialog ) {
      this.host = host;
      this.pathField = pathField;
      this.dialog = dialog;
   }

   @Override
   public final void onClick( View v ) {
      NavigationHub host = this.host;
      MiEditText pathField = this.pathField;
      FormDialog dialog = this.dialog;
      if ( !FormDialog.requireNonEmpty( host.activity, pathField, R.string.enter_path ) ) {
         String path = pathField.getText().toString();

         try {
            String target;
            if ( PathUtils.isLocalPath( path ) ) {
               int schemeIdx = path.toLowerCase().indexOf( "file://" );
               String local = path;
               if ( schemeIdx > 0 ) {
                  local = path.substring( schemeIdx );
               }

               while ( local.contains( "//" ) ) {
                  local = local.replaceAll( "//", "/" );
               }

               target = AppUtils.normalizePath( local );
            } else {
               target = UriUtils.parseUri( path ).toString();
            }

            host.openLocation( true, target );
            dialog.dismiss();
         } catch ( Throwable e ) {
            DebugLog.logErrorFormat( "HUB", "ENTER_PATH", "Path: " + path + "\n" + PathUtils.describeError( e ) );
            AppUtils.showToast( host.activity, R.string.not_supported );
         }

      }
   }
}
