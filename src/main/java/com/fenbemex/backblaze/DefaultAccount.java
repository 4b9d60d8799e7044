/*
 * Supplies one fixed Quota, built from two zeros, for every getQuota call.
 */
package com.fenbemex.backblaze;

import com.fenbemex.http.AccountProvider;

public final class DefaultAccount implements AccountProvider {

	public final Quota account = new Quota(0, 0);

	protected DefaultAccount() {

	}

	@Override
	public final Quota getQuota() {
		return account;
	}

}
