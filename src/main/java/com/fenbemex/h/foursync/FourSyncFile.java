/*
 * Wraps one 4Sync file or folder record, parsed from an API JSON object, as a FileInfoBase entry
 * for listings, uploads, moves and copies. Fields are set only in the constructors.
 * FourSyncService reads id and downloadPage directly in the same package.
 */
package com.fenbemex.h.foursync;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.fourshared.FourSharedFormats;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class FourSyncFile extends FileInfoBase {

    String id = "";
    private String name;
    private long modified;
    private long size;
    private String md5;
    String downloadPage;
    private boolean folder;
    private AtomicBoolean shareable;

    /**
     * Used for the "/" placeholder: id stays empty, name and md5 stay null, and getBusy returns
     * null because shareable is never created.
     */
    public FourSyncFile() {
    }

    public FourSyncFile(JSONObject fi, boolean isFolder) {
        // Missing keys give "" for strings and 0 for numbers, so partial records still build.
        id = fi.optString("id");
        name = fi.optString("name");
        size = fi.optLong("size");
        modified = RestUtil.parseDate(fi.optString("modified"), FourSharedFormats.MODIFIED_DATE);
        folder = isFolder;
        md5 = fi.optString("md5");
        downloadPage = fi.optString("downloadPage");
        // A record without ownerOnly counts as shareable, since optBoolean then yields false.
        shareable = new AtomicBoolean(!fi.optBoolean("ownerOnly"));
    }

    @Override
    public final String getQuery() {
        return id;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isRemote() {
        return folder;
    }

    @Override
    public final long getSize() {
        // Returns the parsed modification time; the byte count comes from getExtraSize.
        return modified;
    }

    @Override
    public final long getExtraSize() {
        return size;
    }

    @Override
    public final AtomicBoolean getBusy() {
        return shareable;
    }

    /**
     * The limit is 20 × 1024 × 1024 = 20971520 bytes, so a file of 20971521 bytes yields an empty
     * string.
     */
    @Override
    public final String getDescription() {
        // only files up to 20 MB expose their id here
        return size <= 20971520L ? id : "";
    }

    @Override
    public final String getSubtitle() {
        return md5;
    }

    @Override
    public final String getDetail() {
        return "";
    }
}
