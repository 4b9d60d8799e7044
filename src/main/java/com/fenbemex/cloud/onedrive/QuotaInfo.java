/*
 * Converts a quota reply into usage figures for the account.
 */
package com.fenbemex.cloud.onedrive;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class QuotaInfo implements AccountProvider {

    private Quota usage;

    protected QuotaInfo(JSONObject json) {
        final long quota = json.optLong("quota");
        final long available = json.optLong("available");
        // Used space is quota minus available: a quota of 5000 with 1200 available gives 3800.
        // Missing fields read as 0.
        usage = new Quota(quota, quota - available);
    }

    @Override
    public final Quota getQuota() {
        return usage;
    }
}
