/*
 * Reads a contact from JSON, where "c", "u" and "m" are required and a missing one throws
 * JSONException; toString shows the email.
 */
package com.fenbemex.cloud.mega.crypto;

import org.json.JSONException;
import org.json.JSONObject;

final class UserInfo {
    final String email;
    final int contactType;
    final String userHandle;

    UserInfo(JSONObject json) throws JSONException {
        contactType = json.getInt("c");
        userHandle = json.getString("u");
        email = json.getString("m");
    }

    @Override
    public final String toString() {
        return email;
    }
}
