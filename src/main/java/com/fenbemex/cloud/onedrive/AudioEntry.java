/*
 * Reads an audio item and reports its size as the size field, read as a long.
 */
package com.fenbemex.cloud.onedrive;

import org.json.JSONObject;

public final class AudioEntry extends DriveItem {

    public AudioEntry(JSONObject json) {
        super(json);
    }

    @Override
    public final long getSize() {
        return json.optLong("size");
    }
}
