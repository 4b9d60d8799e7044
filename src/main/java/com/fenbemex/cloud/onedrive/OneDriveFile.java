/*
 * Turns one item JSON object into a flat file record. The constructor picks a DriveItem subclass
 * from the type field and copies the values that subclass reads, and the FileInfoBase overrides
 * hand those fields back. The no-argument constructor leaves every field at its default.
 */
package com.fenbemex.cloud.onedrive;

import com.fenbemex.fileinfo.FileInfoBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class OneDriveFile extends FileInfoBase {

    private boolean folder;
    private String pictureUrl;
    private String name;
    private AtomicBoolean publicLink;
    /**
     * These three fields are package-private. OneDriveFileSystem.upload overwrites size and
     * updatedTime after parsing, and loadChildren reads itemId.
     */
    long size;
    String itemId;
    long updatedTime;

    public OneDriveFile() {
    }

    public OneDriveFile(JSONObject json) {
        // json must not be null, because optString is called on it before DriveItem's null guard
        // runs. Unknown types fall through to GenericEntry, whose inherited getSize checks the
        // type again and returns the size field.
        final String type = json.optString("type");
        DriveItem child;
        if (type.equals("folder")) {
            child = new FolderEntry(json);
        } else if (type.equals("album")) {
            child = new AlbumEntry(json);
        } else if (type.equals("photo")) {
            child = new PhotoEntry(json);
        } else if (type.equals("video")) {
            child = new VideoEntry(json);
        } else if (type.equals("audio")) {
            child = new AudioEntry(json);
        } else {
            child = new GenericEntry(json);
        }

        itemId = child.getId();
        name = child.getName();
        updatedTime = child.getUpdatedTime();
        folder = child.isFolder();
        size = child.getSize();
        pictureUrl = child.getPictureUrl();
        DriveItem.SharedInfo shared = child.getSharedWith();
        // The link counts as public only when shared_with exists and its access value equals
        // Public, with case ignored. For example, an access value of public gives true.
        publicLink = new AtomicBoolean(
                shared != null
                && "Public".equalsIgnoreCase(shared.json.optString("access")));
    }

    @Override
    public final String getQuery() {
        return itemId;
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
        return updatedTime;
    }

    @Override
    public final long getExtraSize() {
        return size;
    }

    @Override
    public final AtomicBoolean getBusy() {
        return publicLink;
    }

    @Override
    public final String getDescription() {
        return pictureUrl;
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
