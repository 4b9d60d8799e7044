/*
 * Reads a folder item and reports its size as the count field, read as an int.
 */
package com.fenbemex.cloud.onedrive;

import org.json.JSONObject;

public final class FolderEntry extends DriveItem {

    public FolderEntry(JSONObject json) {
        super(json);
    }

    @Override
    public final long getSize() {
        return json.optInt("count");
    }
}
