/*
 * Orders recycle batches newest first by time: with times 5 and 9, compare returns 1, so the batch
 * with 9 sorts ahead.
 */
package com.fenbemex.resources;

import java.util.Comparator;

final class TimeComparator implements Comparator {
  static final Comparator INSTANCE = new TimeComparator();

  private TimeComparator() {
  }

  @Override
  public final int compare(Object b1, Object b2) {
    final RecycleHelper.Batch batch1 = (RecycleHelper.Batch) b1;
    final RecycleHelper.Batch batch2 = (RecycleHelper.Batch) b2;

    // Batches with time 0 compare equal to each other.
    if (batch1.time == 0 && batch2.time == 0)
      return 0;

    return batch2.time > batch1.time ? 1 : (batch2.time < batch1.time ? -1 : 0);
  }
}
