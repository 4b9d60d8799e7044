/*
 * Applies the hidden-files choice either globally or to the current folder, then refreshes the
 * pages: the grid that owns the dialog is reopened at once, and the other grids are only flagged
 * for reload.
 */
package com.fenbemex;

import android.view.View;
import android.widget.RadioGroup;

import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class HiddenFilesToggle implements android.view.View.OnClickListener {
   private final NavigationHub host;
   private final RadioGroup radioGroup;
   private final boolean hidden;
   private final PageGridView gridView;

   HiddenFilesToggle( NavigationHub host, RadioGroup radioGroup, boolean hidden, PageGridView gridView ) {
      this.host = host;
      this.radioGroup = radioGroup;
      this.hidden = hidden;
      this.gridView = gridView;
   }

   @Override
   public final void onClick( View v ) {
      NavigationHub host = this.host;
      RadioGroup radioGroup = this.radioGroup;
      boolean hidden = this.hidden;
      PageGridView gridView = this.gridView;
      boolean global = radioGroup.getCheckedRadioButtonId() == R.string.global;
      // The global choice drops any override of kind 3 and writes the preference; the per-folder
      // choice registers an override of kind 3 for the current path and saves it with
      // "hidden=true" or "hidden=false".
      if ( global ) {
         AppImpl.uriRegistry.clearOverride( 3 );
         AppImpl.prefs.setGlobalHidden( hidden );
      } else {
         AppImpl.uriRegistry.setOverride( gridView.getIAdapter().currentPath, 3 );
         AppImpl.uriRegistry.saveOverride( 3, gridView.getIAdapter().currentPath, "", "", "", "hidden=" + hidden );
      }

      host.clearCache();
      PageGridView[] grids = host.activity.pageManager.getGrids();
      int count = grids.length;

      for ( int i = 0; i < count; ++i ) {
         PageGridView grid = grids[i];
         // Grids are matched by view id; grids showing a mixed-content URI are left untouched, and
         // each of the others loses its selection.
         if ( gridView.getId() == grid.getId() ) {
            host.openPathInCurrent( null );
         } else if ( !MediaStoreHelper.isMixContentUri( grid.getIAdapter().currentPath ) ) {
            grid.getIAdapter().needsReload = true;
            grid.getIAdapter().selection.clear();
            grid.getIAdapter().needsReload = true;
         }
      }

   }
}
