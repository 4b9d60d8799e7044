/*
 * Wraps the quota and used values of a quota reply in an AccountProvider.Quota, and absent fields
 * read as 0.
 */
package com.fenbemex.h.a.baidu;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class QuotaInfo implements AccountProvider {
	private AccountProvider.Quota quota;

	public QuotaInfo(JSONObject json) {
		long total = json.optLong("quota");
		long used = json.optLong("used");
		quota = new AccountProvider.Quota(total, used);
	}

	@Override
	public AccountProvider.Quota getQuota() {
		return quota;
	}
}
