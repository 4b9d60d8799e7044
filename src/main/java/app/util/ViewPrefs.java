/*
 * Holds preference key names and maps file-list view modes, each a single bit value, to list
 * positions, icons and layout traits. getViewModeValues gives the modes in index order, which
 * toViewModeIndex and getViewModeIcon mirror, and ViewMode bundles a chosen mode with item size,
 * padding and the hidden-files flag and answers layout questions from the mode value alone.
 */
package app.util;

import com.fenbemex.AppImpl;
import com.fenbemex.test.R;

public final class ViewPrefs
{
    public static String viewKey;
    public static String recursiveCountKey;
    public static String widthKey;
    public static String fontSizeKey;

    static
    {
        viewKey = "view";
        recursiveCountKey = "recursive_file_count";
        widthKey = "width";
        fontSizeKey = "font_size";
    }

    // View modes are the bit values 2, 4, 8, 16, 32, 64 and 128
    public static int toViewModeIndex(int viewMode)
    {
        switch( viewMode )
        {
            case 2:
                return 0;
            case 8:
                return 2;
            case 16:
                return 3;
            case 32:
                return 4;
            case 64:
                return 5;
            case 128:
                return 6;
        }
        // Mode 4 and any value not listed map to index 1, its place in getViewModeValues.
        return 1;
    }

    public static int[] getViewModeValues()
    {
        return new int[] { 2, 4, 8, 16, 32, 64, 128 };
    }

    public static int getViewModeIcon(int view)
    {

        switch( view )
        {
            case 2:
                return R.drawable.button_view_list;
            case 8:
                return R.drawable.button_view_grid_detailed;
            case 16:
                return R.drawable.button_view_grid_large;
            case 32:
                return R.drawable.button_view_grid_extra_large;
            case 64:
                return R.drawable.button_view_list_columned;
            case 128:
                return R.drawable.button_view_list_cleared;
        }
        // Mode 4 and any unknown value get the detailed-list icon.
        return R.drawable.button_view_list_detailed;
    }

    public static final class ViewMode
    {
        public static ViewMode createDefault() {
            // The default mode is 4.
            return new ViewMode( 4 );
        }

        public int     itemWidth;
        public int     itemHeight;
        public int     viewMode;
        public int     itemPadding;
        public boolean showHidden;

        private ViewMode()
        {

        }

        public ViewMode(int mode)
        {
            viewMode = mode;
        }

        public final boolean hasDetails()
        {
            return viewMode != 128;
        }

        public final boolean isColumnLayout()
        {
            // A mode may fall into several groups: 64 is column, grid and list layout at once,
            // while 16 is only grid and large grid.
            return viewMode == 2 || viewMode == 4 || viewMode == 64
                    || viewMode == 8;
        }

        public final boolean isGridLayout()
        {
            return viewMode == 4 || viewMode == 64 || viewMode == 16
                    || viewMode == 32;
        }

        public final boolean isLargeGrid()
        {
            return viewMode == 16 || viewMode == 32;
        }

        public final boolean isListLayout()
        {
            return viewMode == 128 || viewMode == 2
                    || viewMode == 4 || viewMode == 64;
        }

        public final boolean isNotExtraLarge()
        {
            return viewMode != 32;
        }


        public final boolean isPreviewAllowed()
        {
            // Needs the app's auto folder preview setting, showHidden and mode 4 or 8 all at once.
            return AppImpl.settings.getAutoFolderPreview() && showHidden && ( viewMode == 4 || viewMode == 8 );
        }

        public final boolean isNotDetailed()
        {
            // False exactly for modes 4 and 8, the same two modes isPreviewAllowed accepts.
            return viewMode != 4 && viewMode != 8;
        }
    }
}
