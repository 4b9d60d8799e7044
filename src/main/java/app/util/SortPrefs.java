/*
 * Holds sort settings: the icon for each sort mode 0 to 8, a mutable SortOptions holder and the
 * preference key names.
 */
package app.util;

import com.fenbemex.test.R;

public final class SortPrefs {
    
    public static int getSortIconRes(int mode) {
        switch (mode) {
            case 1:
                return R.drawable.button_sort_name_za;
            case 2:
                return R.drawable.button_sort_size_smaller;
            case 3:
                return R.drawable.button_sort_size_bigger;
            case 4:
                return R.drawable.button_sort_date_newer;
            case 5:
                return R.drawable.button_sort_date_older;
            case 6:
                return R.drawable.button_sort_type_asc;
            case 7:
                return R.drawable.button_sort_type_desc;
            case 8:
                // Mode 8 shares the newer-date icon with mode 4.
                return R.drawable.button_sort_date_newer;
            default:
                // Mode 0 and any unknown value get the name A to Z icon.
                return R.drawable.button_sort_name_az;
        }
    }

    public static int[] getSortModes() {
        // A new array is built on each call, so callers may change it without affecting later
        // calls.
        return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
    }

    public static final class SortOptions {
      public int sortMode;
      /**
       * These defaults apply to every constructor, so defaultOptions gives mode 0 with
       * foldersFirst, sections and reverse on and groupParents off.
       */
      public boolean foldersFirst = true;
      public boolean sections = true;
      public boolean groupParents = false;
      public boolean reverse = true;

      public static SortOptions defaultOptions() {
        return new SortOptions(0);
      }

      private SortOptions() {
      }

      public SortOptions(int mode) {
        this.sortMode = mode;
      }
    }
  
    public static String sortKey = "sort";
    public static String sortFoldersFirstKey = "sort_folders_first";
    public static String sortSectionsKey = "sort_sections";
    public static String sortGroupParentsKey = "sort_group_parents";
}
