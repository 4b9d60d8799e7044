/*
 * Turns a space-usage JSON reply into a Quota, with allocation.allocated as the total and used as
 * the usage.
 */
package com.fenbemex.h.a.dropbox;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class SpaceUsage implements AccountProvider {
	public final long used;
	public final long allocated;
	public final Quota quota;

	protected SpaceUsage(JSONObject json) {
		used = json.optLong("used");
		// A reply without an allocation object yields null here.
		JSONObject allocation = json.optJSONObject("allocation");
		allocated = allocation.optLong("allocated");

		quota = new Quota(allocated, used);
	}

	@Override
	public Quota getQuota() {
		return quota;
	}
}
