/*
 * Builds an account summary from an account-info JSON object by reading the user id, the user name
 * and the quota and consumed byte counts, and exposes the two counts as a Quota.
 */
package com.fenbemex.http.lordalor.v;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class VDiskAccount implements AccountProvider {

  private String userId;

  private String userName;

  private long consumed, quota;

  private Quota space;

  public VDiskAccount(final JSONObject json) {
    this.userId = json.optString("uid");
    this.userName = json.optString("user_name");
    final JSONObject quota_info = json.optJSONObject("quota_info");
    // A missing quota_info or a non-numeric value throws here and is swallowed, which leaves that
    // count at 0.
    try {
      this.quota = Long.parseLong(quota_info.optString("quota"));
    } catch (final Exception e) {
    }
    try {
      this.consumed = Long.parseLong(quota_info.optString("consumed"));
    } catch (final Exception e) {
    }
    this.space = new Quota(quota, consumed);
  }

  @Override
  public Quota getQuota() {
    return space;
  }

}
