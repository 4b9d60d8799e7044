/*
 * Reads a Drive account response into the Quota that getQuota returns, with storageQuota.limit as
 * the total and storageQuota.usage as the amount used.
 */
package com.fenbemex.cloud.gdrive;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class GDriveAccountInfo implements AccountProvider {
	private String displayName;
	private String emailAddress;
	private Quota quota;

	/**
	 * Both the user and storageQuota objects must be present, because optJSONObject returns null
	 * when one is absent.
	 */
	public GDriveAccountInfo(JSONObject object) {
		JSONObject jaUser = object.optJSONObject("user");
		displayName = jaUser.optString("displayName");
		emailAddress = jaUser.optString("emailAddress");

		JSONObject quotaInfo = object.optJSONObject("storageQuota");
		long quotaTotal = quotaInfo.optLong("limit");
		long quotaUsed = quotaInfo.optLong("usage");
		quota = new Quota(quotaTotal, quotaUsed);
	}

	@Override
	public Quota getQuota() {
		return quota;
	}
}
