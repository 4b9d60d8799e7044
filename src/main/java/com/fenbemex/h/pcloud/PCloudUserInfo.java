/*
 * Reads user id, email, quota and used quota from a pcloud userinfo JSON reply and exposes only
 * the resulting Quota.
 */
package com.fenbemex.h.pcloud;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class PCloudUserInfo implements AccountProvider {
    private String   email;

    private long     quota;

    private Quota    quotaInfo;

    private String   userId;

    private long     usedQuota;

    public PCloudUserInfo(JSONObject json) {
        userId = json.optString("userid");
        email = json.optString("email");
        // Missing quota fields default to zero through optLong, so the Quota is built even from an
        // empty object.
        quota = json.optLong("quota");
        usedQuota = json.optLong("usedquota");
        quotaInfo = new Quota(quota, usedQuota);
    }

    @Override
    public final Quota getQuota() {
        return quotaInfo;
    }

}
