/*
 * Wraps one item JSON object from the REST API and reads typed fields from it. Subclasses change
 * only how getSize reads the object.
 */
package com.fenbemex.cloud.onedrive;

import com.fenbemex.http.RestUtil;

import org.json.JSONObject;

public abstract class DriveItem {
    protected final JSONObject json;

    public static final class SharedInfo {

        /**
         * OneDriveFile reads this directly to check the access value.
         */
        final JSONObject json;

        public SharedInfo(JSONObject json) {
            this.json = json;
        }
    }

    public DriveItem(JSONObject json) {
        // A null argument becomes an empty object, so each getter returns its default value
        // instead of failing.
        this.json = (json == null) ? new JSONObject() : json;
    }

    private String getType() {
        return json.optString("type");
    }

    public long getSize() {
        // Folders and albums report their item count, read as an int. Every other type reports its
        // byte size, read as a long.
        if (getType().equals("folder") || getType().equals("album")) {
            return json.optInt("count");
        }
        return json.optLong("size");
    }

    public final String getId() {
        final String id = json.optString("id");
        if (id.length() > 0) {
            return id;
        }
        return "";
    }

    public final String getName() {
        return json.optString("name");
    }

    public final long getUpdatedTime() {
        // Parses updated_time with the shared pattern held in OAuthConfig.
        return RestUtil.parseDate(json.optString("updated_time"), OAuthConfig.dateFormat);
    }

    public final SharedInfo getSharedWith() {
        final JSONObject child = json.optJSONObject("shared_with");
        if (child != null) {
            return new SharedInfo(child);
        }
        return null;
    }

    public final String getPictureUrl() {
        // Only photos and videos have a picture URL. Every other type gets an empty string.
        if (getType().equals("photo") || getType().equals("video")) {
            return json.optString("picture");
        }
        return "";
    }

    public final boolean isFolder() {
        return "folder".equals(getType()) || "album".equals(getType());
    }
}
