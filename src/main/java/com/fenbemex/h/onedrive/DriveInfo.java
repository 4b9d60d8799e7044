/*
 * Reads the quota totals and the owner's display name from a drive JSON object; only the quota is
 * exposed to callers.
 */
package com.fenbemex.h.onedrive;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

final public class DriveInfo implements AccountProvider {
	private Quota quota;
	private String ownerName;

	protected DriveInfo(JSONObject json) {
		JSONObject j = json.optJSONObject("quota");
		long total = j.optLong("total");
		long used = j.optLong("used");
		quota = new Quota(total, used);
		
		JSONObject owner = json.optJSONObject("owner");
		// A missing owner or user object leaves ownerName null.
		j = owner == null ? null : owner.optJSONObject("user");
		ownerName = j == null ? null : j.optString("displayName");
	}

	@Override
	final public Quota getQuota() {
		return quota;
	}
}
