/*
 * Converts the space JSON into a Quota of total and used bytes, computed once in the constructor.
 */
package com.fenbemex.cloud.mailru;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class MailRuQuota implements AccountProvider {
                
                private Quota quota;
                
                public MailRuQuota(JSONObject jo) {
                                // Fields are read as megabytes; e.g. used 3 gives 3 * 1024 * 1024
                                // = 3145728 bytes, and a missing field gives 0.
                                long used = jo.optLong("used") * 1024 * 1024;
                                long total = jo.optLong("total") * 1024 * 1024;
                                
                                quota = new Quota(total, used);
                }
                
                @Override
                public Quota getQuota() {
                                return quota;
                }
                
}
