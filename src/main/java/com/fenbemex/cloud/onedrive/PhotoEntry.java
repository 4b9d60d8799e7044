/*
 * Reads a photo item and reports its size as the size field, read as a long.
 */
package com.fenbemex.cloud.onedrive;

import org.json.JSONObject;

public final class PhotoEntry extends DriveItem {

    public PhotoEntry(JSONObject json) {
        super(json);
    }

    @Override
    public final long getSize() {
        return json.optLong("size");
    }
}
