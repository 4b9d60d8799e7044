/*
 * Keeps an ordered list of int offsets in an array with a gap at the last edit position, so
 * inserts and deletes there move few entries. Logical index i lives at array index i, or at i +
 * gapLength from gapStart on. A lazy shift adds pendingShift[1] to every entry stored at array
 * index pendingShift[0] or later, so shiftAfter moves all later offsets without touching them;
 * every read and write goes through this correction.
 */
package editor;

import android.a.c.e.c_2;

final class GapBuffer {
  private int capacity = 0;
  private int gapStart = 0;
  private int gapLength = capacity;
  /**
   * Stored offsets; entries at or after pendingShift[0] are read shifted by
   * pendingShift[1].
   */
  private int[] offsets = null;
  private int[] pendingShift = new int[2];

  /**
   * Moves the shift boundary to array index i without changing any value as read. With
   * pendingShift [5, 3], flushPendingShift(2) subtracts 3 from entries 2 to 4, which still read as
   * before.
   */
  private void flushPendingShift(int i) {
    int[] ms = pendingShift;
    int[] os = offsets;

    if (i == ms[0]) {
      // Nothing to do
    } else if (i > ms[0]) {
      // Fix between ms[0] and i (i > ms[0])
      for (int j = ms[0]; j < i; j++) {
        os[j] += ms[1];
      }
    } else {
      // Fix between i and ms[0] (ms[0] > i)
      for (int j = i; j < ms[0]; j++) {
        os[j] -= ms[1];
      }
    }

    ms[0] = i;
  }

  private void setOffset(int at, int offset) {
    if (at >= gapStart) {
      at += gapLength;
    }
    int[] ms = pendingShift;
    offset = (at >= ms[0] ? offset - ms[1] : offset);

    offsets[at] = offset;
  }

  /**
   * Copies entries across the gap, reading each with the shift and storing it compensated for its
   * new index; right moves copy low to high and left moves high to low, so overlapping runs are
   * read before being overwritten. With gapStart 2 and gapLength 3, moveGap(4) copies index 5 to 2
   * and 6 to 3.
   */
  private void moveGap(int newPos) {
    if (newPos == gapStart) {
      // Gap already there
      return;
    }

    if (newPos > gapStart) {
      /**
       * We need to move the gap to the right
       */
      int length = newPos + gapLength - (gapStart + gapLength);
      int[] ms = pendingShift;
      int[] os = offsets;
      int end = gapStart + gapLength;

      for (int old = end; old < end + length; old++) {
        int dst = old - end + gapStart;

        for (int q = 0; q <= 0; q++) {
          int val = os[old + q];

          if (old >= ms[q]) {
            val += ms[q + 1];
          }
          if (dst >= ms[q]) {
            val -= ms[q + 1];
          }

          os[dst + q] = val;
        }
      }
    } else {
      /**
       * We need to move the gap to the left
       */
      int length = gapStart - newPos;
      int[] ms = pendingShift;
      int[] os = offsets;
      int end = gapStart + gapLength;

      for (int old = newPos + length - 1; old >= newPos; old--) {
        int dst = old - newPos + end - length;

        for (int q = 0; q <= 0; q++) {
          int val = os[old + q];

          if (old >= ms[q]) {
            val += ms[q + 1];
          }
          if (dst >= ms[q]) {
            val -= ms[q + 1];
          }

          os[dst + q] = val;
        }
      }
    }

    gapStart = newPos;
  }

  /**
   * Enlarges the buffer, adding the new room to the gap
   */
  private void grow() {
    int newCapacity = c_2.b(length() + 1);
    int[] n = new int[newCapacity];
    int[] ms = pendingShift;
    int s0 = gapStart;
    int s1 = capacity - (gapLength + gapStart);
    int[] o = this.offsets;

    if (o != null) {
      System.arraycopy(o, 0, n, 0, s0);
      System.arraycopy(o, capacity - s1, n, newCapacity - s1, s1);
    }

    // A boundary inside the tail moves with the tail by the capacity increase.
    if (ms[0] >= s0) {
      ms[0] += newCapacity - capacity;

      if (ms[0] < s0) {
        ms[0] = s0;
      }
    }

    gapLength += newCapacity - capacity;
    capacity = newCapacity;
    offsets = n;
  }

  public final int length() {
    return capacity - gapLength;
  }

  public final int getOffset(int i) {
    if (i >= gapStart) {
      i += gapLength;
    }
    int[] m = pendingShift;
    int a = offsets[i];

    if (i >= m[0]) {
      a += m[1];
    }

    return a;
  }

  public final void shiftAfter(int at, int deltaColumns) {
    flushPendingShift(at >= gapStart ? at + gapLength : at);

    pendingShift[1] += deltaColumns;
  }

  public final void insert(int at, int offset) {
    moveGap(at);

    if (gapLength == 0) {
      grow();
    }

    gapStart++;
    gapLength--;
    setOffset(at, offset);
  }

  /**
   * Moves the gap to the end of the run, then widens it backward over nbLines entries: delete(3,
   * 2) drops logical entries 3 and 4.
   */
  public final void delete(int at, int nbLines) {
    moveGap(at + nbLines);

    gapStart -= nbLines;
    gapLength += nbLines;
  }
}
