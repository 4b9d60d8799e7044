/*
 * Wraps one pcloud metadata JSON object as a FileInfoBase, copying its fields once in the
 * constructor and returning them through the base-class getters. PCloudFileSystem builds these
 * from listing, upload, copy and rename replies, and reads the package-visible name field directly
 * to filter search results.
 */
package com.fenbemex.h.pcloud;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PCloudFile extends FileInfoBase {

    private long modified, size;
    private int fileid;
    private String hash;
    private boolean isFolder;
    private AtomicBoolean shared;
    String name;

    /**
     * Empty entry used for the root path in the file system's entry map; every field keeps its
     * default, so name is null here.
     */
    public PCloudFile() {

    }

    /**
     * Missing keys fall back to the optXxx defaults of zero, false or an empty string, so a
     * partial object never throws.
     */
    public PCloudFile(final JSONObject json) {
        fileid = json.optInt("fileid");
        name = json.optString("name");

        modified = RestUtil.parseDate(json.optString("modified"),
                DateFormats.DATE_FORMAT);

        isFolder = json.optBoolean("isfolder");
        hash = json.optString("hash");
        size = json.optLong("size");

        shared = new AtomicBoolean(json.optBoolean("isshared"));
    }

    @Override
    public final String getDescription() {
        return "";
    }

    @Override
    public final String getSubtitle() {
        return hash;
    }

    @Override
    public final String getDetail() {
        return "";
    }

    @Override
    public final boolean isRemote() {
        return isFolder;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getQuery() {
        return "";
    }

    @Override
    public final long getSize() {
        return modified;
    }

    @Override
    public final long getExtraSize() {
        return size;
    }

    @Override
    public final AtomicBoolean getBusy() {
        return shared;
    }

}
