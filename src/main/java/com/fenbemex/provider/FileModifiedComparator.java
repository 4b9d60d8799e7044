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
	public final int compare(Object obj, Object obj2) {
		File file = (File) obj;
		long delta = ((File) obj2).lastModified()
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
