/*
 * Holds the 4Sync user profile parsed from the JSON that loadAccount fetches, and exposes only its
 * storage quota through AccountProvider. rootFolderId is package-private so FourSyncService can
 * read it during authenticate.
 */
package com.fenbemex.h.foursync;

import com.fenbemex.http.AccountProvider;

import org.json.JSONObject;

public final class UserInfo implements AccountProvider {
    private String lastName;
    private long totalSpace;
    private String profileImage;
    private long uploadSizeLimit;
    private String lock;

    private long freeSpace;
    private String id;
    private String profileUrl;

    private String plan;
    private String email;
    private boolean verified;
    private String description;

    String rootFolderId;
    private String firstName;

    private Quota quota;

    /**
     * Missing keys default to "", 0 or false. Quota receives totalSpace and totalSpace −
     * freeSpace, so 100 total and 30 free give 100 and 70, and a missing freeSpace makes both
     * equal.
     */
    public UserInfo(JSONObject json) {
        lastName = json.optString("lastName");
        totalSpace = json.optLong("totalSpace");
        profileImage = json.optString("profileImage");
        uploadSizeLimit = json.optLong("uploadSizeLimit");
        lock = json.optString("lock");
        freeSpace = json.optLong("freeSpace");
        id = json.optString("id");
        profileUrl = json.optString("profileUrl");

        plan = json.optString("plan");
        email = json.optString("email");
        verified = json.optBoolean("verified");
        description = json.optString("description");
        rootFolderId = json.optString("rootFolderId");
        firstName = json.optString("firstName");
        quota = new Quota(totalSpace, totalSpace - freeSpace);
    }

    @Override
    public final Quota getQuota() {
        return quota;
    }
}
