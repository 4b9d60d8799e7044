/*
 * Exposes an account's storage quota read from a JSON object: the "mstrg" and "cstrg" longs become
 * the two Quota arguments, and each is 0 when missing.
 */
package com.fenbemex.cloud.mega.crypto;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

final class AccountStorage implements AccountProvider {
    private AccountProvider.Quota storage;

    public AccountStorage(JSONObject json) {
        storage = new AccountProvider.Quota(json.optLong("mstrg"), json.optLong("cstrg"));
    }

    @Override
    public final AccountProvider.Quota getQuota() {
        return storage;
    }
}
