/*
 * Parses the user_info object of a MediaFire reply into account details and builds the Quota
 * returned by getQuota. Dates arrive without a time, so a fixed noon time is appended to fit the
 * shared pattern, and storage sizes that do not parse stay 0.
 */
package com.fenbemex.h.a.mediafire;

import com.fenbemex.http.AccountProvider;
import com.fenbemex.http.RestUtil;

import java.util.Date;

import org.json.JSONObject;

public final class UserInfo implements AccountProvider {

    private final String email, firstName, lastName, displayName, gender, location, website;

    private final boolean premium;

    private long birthDate;

    private final long bandwidth;

    private long created;

    private final boolean validated;

    private long baseStorage;

    private long usedStorage;

    private long bonusStorage;

    private long storageLimit;

    private Quota quota;

    public UserInfo(final JSONObject json) {
        email = json.optString("email");
        firstName = json.optString("first_name");
        lastName = json.optString("last_name");
        displayName = json.optString("display_name");
        gender = json.optString("gender");

        try {
            // Appending " 12:00:00" turns a yyyy-MM-dd date into the full pattern; if parsing
            // throws, the current time is used instead.
            birthDate = RestUtil.parseDate(json.optString("birth_date") + " 12:00:00", MediaFireBase.dateFormat);
        } catch (Exception e) {
            birthDate = new Date().getTime();
        }

        location = json.optString("location");
        website = json.optString("website");
        premium = json.optString("premium").equalsIgnoreCase("yes");
        bandwidth = json.optLong("bandwidth");
        try {
            created = RestUtil.parseDate(json.optString("created") + " 12:00:00", MediaFireBase.dateFormat);
        } catch (Exception e) {
            created = new Date().getTime();
        }

        validated = json.optString("validated").equalsIgnoreCase("yes");
        // A failed parse leaves the field at its default 0, so a missing size adds nothing to the
        // quota.
        try {
            baseStorage = Long.parseLong(json.optString("base_storage"));
        } catch (Exception e) {
        }
        try {
            usedStorage = Long.parseLong(json.optString("used_storage_size"));
        } catch (Exception e) {
        }
        try {
            bonusStorage = Long.parseLong(json.optString("bonus_storage"));
        } catch (Exception e) {
        }
        storageLimit = json.optLong("storage_limit");
        // The quota total is base plus bonus storage: for base 10, bonus 5 and used 3 it is built
        // as Quota(15, 3). storage_limit does not take part.
        quota = new Quota(baseStorage + bonusStorage, usedStorage);
    }

    @Override
    public Quota getQuota() {
        return quota;
    }
}
