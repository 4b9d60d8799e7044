/*
 * Once properties are supplied, it starts a kind-3 task for the stored paths through
 * host.startTask and passes the result, with the properties, to host.connectAccount; the two
 * middle arguments are null.
 */
package com.fenbemex;

import com.fenbemex.resources.DeleteConfirmDialog;

import java.util.Properties;
import java.util.Set;

final class PropertiesApplier implements DeleteConfirmDialog.PropertiesCallback {
   private final NavigationHub host;
   private final Set paths;

   PropertiesApplier( NavigationHub host, Set paths ) {
      this.host = host;
      this.paths = paths;
   }

   @Override
   public final void onProperties( Properties props ) {
      NavigationHub host = this.host;
      host.connectAccount( host.startTask( this.paths, 3, true ), null, null, props );
   }
}
