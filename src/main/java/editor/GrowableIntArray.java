/*
 * Holds ints in a plain array plus a separate count, and package code reads data and size
 * directly. setAt writes a slot and counts it, addAt adjusts a stored value, removeRange closes a
 * gap and zeroes the freed tail, and insertGap copies the tail gap slots to the right through a
 * temporary array.
 */
package editor;

import android.a.c.e.c_2;

import java.io.Serializable;
import java.util.Arrays;

final class GrowableIntArray implements Serializable {

	int[] data;
	int size;

	GrowableIntArray() {
		this(10);
	}

	GrowableIntArray(int initialCapacity) {
		if (initialCapacity < 0) {
			throw new IllegalArgumentException("Illegal initialCapacity: " + initialCapacity);
		}
		this.data = new int[initialCapacity];
		this.size = 0;
	}

	public void ensureCapacity(int minCapacity) {
		// minCapacity is treated as extra slots on top of size; the new length comes from the
		// helper applied to that sum, and only the first size entries are copied.
		int oldCapacity = size;
		int minCapacity1 = oldCapacity + minCapacity;
		if (minCapacity1 >= oldCapacity) {
			int old[] = data;
			this.data = new int[(c_2.b(minCapacity1))];
			System.arraycopy(old, 0, this.data, 0, size);
		}
	}

	public void removeRange(int index, int count) {
		// With size 10, index 3 and count 2, leftOver is 5: entries 5..9 move to 3..7, size
		// becomes 8, and slots 8 and 9 are zeroed. A negative leftOver changes nothing.
		int leftOver = size - index - count;
		if (leftOver >= 0) {
			int array[] = data;
			System.arraycopy(array, index + count, array, index, leftOver);
			size -= count;
			Arrays.fill(data, size, size + count, 0);
		}
	}

	public void insertGap(int index, int gap) {
		if (index >= size) {
			return;
		}
		int copy[] = new int[(size - index)];
		System.arraycopy(data, index, copy, 0, copy.length);
		System.arraycopy(copy, 0, data, index + gap, copy.length);
	}

	public void addAt(int index, int delta) {
		if (index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + " not in valid range [0-" + (size - 1)
					+ "]");
		}
		// Adds delta to the stored value; only the upper bound is checked.
		data[index] = data[index] + delta;
	}

	/**
	 * No bounds check; size grows by one on every call, so this acts as an append when index
	 * equals size.
	 */
	public void setAt(int index, int value) {
		data[index] = value;
		size++;
	}
}
