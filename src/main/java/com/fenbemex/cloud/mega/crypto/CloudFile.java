/*
 * Holds one remote file entry and reports it through the FileInfoBase accessors. The full
 * constructor sets every field once, while the empty one sets only user and name, to empty
 * strings, and leaves the rest at null or 0.
 */
package com.fenbemex.cloud.mega.crypto;

import com.fenbemex.fileinfo.FileInfoBase;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CloudFile extends FileInfoBase {
    String path;
    private int status;
    private long modified;
    private long size;
    private String name;
    private String nodeId;
    private String user;

    public CloudFile() {
        user = "";
        name = "";
    }

    public CloudFile(String nodeId, String user, String path, long modified, long size, int status, String name) {
        this.nodeId = nodeId;
        this.user = user;
        this.path = path;
        this.modified = modified;
        this.size = size;
        this.status = status;
        this.name = name;
    }

    /**
     * Joins user and name with a colon, and a null user becomes empty, so user null and name
     * "a.txt" give ":a.txt".
     */
    @Override
    public final String getQuery() {
        return new StringBuilder().append(this.user != null ? this.user : "").append(":").append(this.name).toString();
    }

    @Override
    public final long getSize() {
        return this.size;
    }

    /**
     * Reports the modified value here, not a second size.
     */
    @Override
    public final long getExtraSize() {
        return this.modified;
    }

    /**
     * Returns the path field, not the name field.
     */
    @Override
    public final String getName() {
        return this.path;
    }

    /**
     * Status 0, -1 and -2 count as not remote, and every other status counts as remote.
     */
    @Override
    public final boolean isRemote() {
        return (this.status == 0 || this.status == -2 || this.status == -1) ? false : true;
    }

    @Override
    public final AtomicBoolean getBusy() {
        return null;
    }

    @Override
    public final String getDescription() {
        return this.nodeId + ":" + this.name;
    }

    @Override
    public final String getSubtitle() {
        return "";
    }

    @Override
    public final String getDetail() {
        return "";
    }
}
