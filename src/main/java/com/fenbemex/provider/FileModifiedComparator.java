/*
 * Orders File objects by last-modified time, newest first, through one shared instance; compare
 * reduces the long difference of the two times to its sign, so large gaps cannot overflow an int.
 */
package com.fenbemex.provider;

import java.io.File;
import java.util.Comparator;

/**
 * Sort by modified descending
 */
final class FileModifiedComparator implements Comparator {

	final static Comparator INSTANCE = new FileModifiedComparator();

	private FileModifiedComparator() {
		super();
	}

	@Override
	public final int compare(Object lhsObj, Object rhsObj) {
		File file = (File) lhsObj;
		long delta = ((File) rhsObj).lastModified()
				- file.lastModified();
		if (delta > 0) {
			return 1;
		}
		if (delta < 0) {
			return -1;
		}
		return 0;
	}
}
