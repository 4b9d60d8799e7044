/*
 * Orders FileInfo entries for listing. An optional group split on isFavorite comes first, then an
 * optional split that puts remote entries first, and then one of eight sort modes chosen by
 * sortSettings.sortMode. Ties on the primary key fall back to a natural-order comparison of
 * lower-cased names or display paths.
 */
package app.util;

import java.util.Comparator;
import java.util.Locale;

import com.fenbemex.fileinfo.FileInfo;

public final class FileItemComparator implements Comparator {
   /**
    * The comparator reads this public field on every call, so a new value takes effect at the next
    * sort.
    */
   public SortPrefs.SortOptions sortSettings = SortPrefs.SortOptions.defaultOptions();

   private final NaturalOrderComparator collator = new NaturalOrderComparator(Locale.ENGLISH);

   /**
    * This reduces a long difference to -1, 0 or 1. Casting the raw difference to int could cut off
    * high bits and flip the sign.
    */
   private static int signOf(long diff) {
      return diff > 0 ? 1 : diff < 0 ? -1 : 0;
   }

   @Override
   public final int compare(Object lhsObj, Object rhsObj) {
      FileInfo lhs = (FileInfo) lhsObj;
      FileInfo rhs = (FileInfo) rhsObj;

      if (sortSettings.foldersFirst && lhs.isFavorite() != rhs.isFavorite()) {
         return lhs.isFavorite() ? -1 : 1;
      }

      if (sortSettings.sections && lhs.remote != rhs.remote) {
         return lhs.remote ? -1 : 1;
      }
      // Modes 0 and 1 sort by name, ascending and descending. Modes 2 and 3 sort by time. Modes 4
      // and 5 sort by size, descending and ascending. Modes 6 and 7 sort by extension. Any other
      // mode treats every pair as equal.
      switch (this.sortSettings.sortMode) {
         case 0:
            return this.collator.compareStrings(lhs.getLowerName(), rhs.getLowerName());

         case 1:
            return this.collator.compareStrings(rhs.getLowerName(), lhs.getLowerName());

          case 2: {
            // A remote entry with a positive cacheTime is keyed by that value; every other entry
            // is keyed by extraSize.
            int cmp = signOf((
                  lhs.remote && lhs.cacheTime > 0 ? lhs.cacheTime : lhs.extraSize) - (
                  rhs.remote && rhs.cacheTime > 0 ? rhs.cacheTime : rhs.extraSize));

            return cmp == 0 ? this.collator.compareStrings(lhs.getLowerName(), rhs.getLowerName()) : cmp;
         }

          case 3: {
            int cmp = signOf((rhs.remote && rhs.cacheTime > 0 ? rhs.cacheTime : rhs.extraSize) - (
                  lhs.remote && lhs.cacheTime > 0 ? lhs.cacheTime : lhs.extraSize));
            return cmp == 0 ? this.collator.compareStrings(lhs.getLowerName(), rhs.getLowerName()) : cmp;
         }

         case 4: {
            int cmp = signOf(rhs.size - lhs.size);
            return cmp == 0 ? this.collator.compareStrings(lhs.getLowerName(), rhs.getLowerName()) : cmp;
         }

         case 5: {
            int cmp = signOf(lhs.size - rhs.size);
            return cmp == 0 ? this.collator.compareStrings(lhs.getLowerName(), rhs.getLowerName()) : cmp;
         }

          case 6: {
            // If two extensions are equal, the tie is broken by display path rather than name, so
            // that entries with equal names in different folders still get an order.
            int cmp = this.collator.compareStrings(lhs.extension, rhs.extension);
            return cmp == 0 ? this.collator.compareStrings(lhs.getDisplayPath().toLowerCase(),
                                                           rhs.getDisplayPath().toLowerCase()) : cmp;
         }

          case 7: {
            int cmp = this.collator.compareStrings(rhs.extension, lhs.extension);
            return cmp == 0 ? this.collator.compareStrings(lhs.getDisplayPath().toLowerCase(),
                                                           rhs.getDisplayPath().toLowerCase()) : cmp;
         }

         default:
            return 0;
      }
   }
}
