/*
 * Carries an account's storage quota as two counts, used and total.
 */
package com.fenbemex.http;

public interface AccountProvider {

	Quota getQuota();

	public final static class Quota {
		public long used, total;

		public Quota(long used, long total) {
			this.used = used;
			this.total = total;
		}
	}
}
