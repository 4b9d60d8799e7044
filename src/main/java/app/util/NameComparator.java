/*
 * Sorts ListItem entries by their lower-cased labels, using natural order. Mode 0 sorts ascending,
 * mode 1 descending, and any other mode treats every pair as equal.
 */
package app.util;

import java.util.Comparator;
import java.util.Locale;

import com.fenbemex.dialog.ListItem;

public final class NameComparator implements Comparator {
   public SortPrefs.SortOptions sortSettings = SortPrefs.SortOptions.defaultOptions();

   private NaturalOrderComparator collator = new NaturalOrderComparator(Locale.ENGLISH);

   @Override
   public final int compare(Object lhsObj, Object rhsObj) {
      ListItem lhs = (ListItem) lhsObj;
      ListItem rhs = (ListItem) rhsObj;
      // Concatenating with "" turns a null label into "null", so the comparison never sees null.
      String lName = ("" + lhs.getLabel()).toLowerCase();
      String rName = ("" + rhs.getLabel()).toLowerCase();

      switch (this.sortSettings.sortMode) {
         case 0:
            return this.collator.compareStrings(lName, rName);
         case 1:
            return this.collator.compareStrings(rName, lName);
         default:
            return 0;
      }
   }
}
