/*
 * Fallback item for any other type. Without JSON it wraps an empty object.
 */
package com.fenbemex.cloud.onedrive;

import org.json.JSONObject;

public final class GenericEntry extends DriveItem {
    public GenericEntry() {
        super(null);
    }

    public GenericEntry(JSONObject json) {
        super(json);
    }
}
