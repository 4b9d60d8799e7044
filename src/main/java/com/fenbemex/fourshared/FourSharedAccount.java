/*
 * Maps the JSON user record into account fields, reading each key with opt getters so a missing
 * key becomes an empty string, zero or false. Only the quota is exposed through AccountProvider;
 * rootFolderId stays package-visible so the provider can read it after sign-in.
 */
package com.fenbemex.fourshared;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class FourSharedAccount implements AccountProvider {
	private String lastName;
	private long totalSpace;
	private String profileImage;
	private long uploadSizeLimit;
	private String lock;
	private long freeSpace;
	private String userId;
	private String profileUrl;
	private String plan;
	private String email;
	private boolean verified;
	private String description;
	String rootFolderId;
	private String firstName;
	private Quota quota;

	public FourSharedAccount(JSONObject data) {
		lastName = data.optString("lastName");
		totalSpace = data.optLong("totalSpace");
		profileImage = data.optString("profileImage");
		uploadSizeLimit = data.optLong("uploadSizeLimit");
		lock = data.optString("lock");
		freeSpace = data.optLong("freeSpace");
		userId = data.optString("id");
		profileUrl = data.optString("profileUrl");
		plan = data.optString("plan");
		email = data.optString("email");
		verified = data.optBoolean("verified");
		description = data.optString("description");
		rootFolderId = data.optString("rootFolderId");
		firstName = data.optString("firstName");
		// Used space is total minus free: totalSpace 100 and freeSpace 30 give Quota(100, 70).
		quota = new Quota(totalSpace, totalSpace - freeSpace);
	}

	@Override
	public Quota getQuota() {
		return quota;
	}
}
