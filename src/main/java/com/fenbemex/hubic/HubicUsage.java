/*
 * Wraps the quota and used byte counts of a usage JSON reply as one Quota, with zero for a missing
 * key.
 */
package com.fenbemex.hubic;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class HubicUsage implements AccountProvider {
	private Quota usage;

	public HubicUsage(JSONObject js) {
		long q = js.optLong("quota");
		long used = js.optLong("used");
		usage = new Quota(q, used);
	}

	@Override
	public Quota getQuota() {
		return usage;
	}

}
