/*
 * Parses account-info JSON into a user id, a name and quota figures, and exposes them as a Quota
 * for AccountProvider callers.
 */
package com.fenbemex.h.a.meocloud;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class MeoAccountInfo implements AccountProvider {
	private String userName;
	private String userId;
	private long usedQuota;
	private long totalQuota;
	private Quota quota;

	public MeoAccountInfo(JSONObject oj) {
		userId = oj.optString("uid");
		userName = oj.optString("user_name");

		JSONObject quotaObj = oj.optJSONObject("quota_info");

		totalQuota = quotaObj.optLong("quota");
		// Used quota is normal plus shared bytes, e.g. 300 and 50 give 350 of the total quota.
		usedQuota = quotaObj.optLong("normal") + quotaObj.optLong("shared");

		quota = new Quota(totalQuota, usedQuota);
	}

	@Override
	public Quota getQuota() {
		return quota;
	}
}
