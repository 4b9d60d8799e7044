/*
 * Shared holder for the error text recorded by the remove and delete tasks.
 */
package com.fenbemex.thumbcache;

public final class TaskResult {

	public String removeError;
	public String deleteError;

}
