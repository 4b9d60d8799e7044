/*
 * Orders recycle batches by infoItem size, largest first: the sign of batch2 minus batch1 decides,
 * so sizes 10 and 4 put 10 ahead.
 */
package com.fenbemex.resources;

import java.util.Comparator;

public final class DateComparator implements Comparator {
  public static final Comparator INSTANCE = new DateComparator();

  private DateComparator() {
  }

  @Override
  public final int compare(Object b1, Object b2) {
    final RecycleHelper.Batch batch1 = (RecycleHelper.Batch) b1;
    final RecycleHelper.Batch batch2 = (RecycleHelper.Batch) b2;
    long dif = batch2.infoItem.size - batch1.infoItem.size;

    return dif > 0 ? 1 : (dif < 0 ? -1 : 0);
  }

}
