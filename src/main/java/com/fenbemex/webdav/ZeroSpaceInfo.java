/*
 * Reports a quota of zero for both values and returns the same Quota instance on every call.
 */
package com.fenbemex.webdav;

import com.fenbemex.http.AccountProvider;

public final class ZeroSpaceInfo implements AccountProvider {

    private Quota spaceInfo = new Quota(0L, 0L);

    @Override
    public Quota getQuota() {
        return spaceInfo;
    }

}
