package com.fenbemex.provider;

/**
 * A test on one item; CloudService.listEntries stops at the first item it returns true for.
 */
public interface Predicate<T> {
	boolean apply(T item);
}
