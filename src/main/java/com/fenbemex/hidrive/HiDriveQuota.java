/*
 * Reads quota and used from one HiDrive zone object, with 0 for a missing key, and exposes them as
 * a single Quota built once.
 */
package com.fenbemex.hidrive;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class HiDriveQuota implements AccountProvider {

	public HiDriveQuota(JSONObject json) {
		quota = json.optLong("quota");
		used = json.optLong("used");
		usage = new Quota(quota, used);
	}

	private long quota;
	private long used;
	private Quota usage;

	@Override
	public Quota getQuota() {

		return usage;
	}

}
