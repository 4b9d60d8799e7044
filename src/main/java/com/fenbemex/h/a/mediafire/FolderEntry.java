/*
 * Builds a folder record from one JSON object of a MediaFire API reply, or an empty one through
 * the no-argument constructor, and exposes it through the FileInfoBase getters. Replies spell the
 * key either folderkey or folder_key, so the constructor accepts both. Counts fall back to 0 on
 * unparseable text, and getExtraSize reports the folder and file counts added together.
 */
package com.fenbemex.h.a.mediafire;

import com.fenbemex.http.RestUtil;
import com.fenbemex.fileinfo.FileInfoBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class FolderEntry extends FileInfoBase {

    String name, folderKey;

    private int folderCount;

    private int fileCount;

    private String tags, revision, flag, description;

    private long created;

    private long modified;

    private AtomicBoolean isPublic;

    private boolean dropboxEnabled;

    public FolderEntry() {
        super();
    }

    public FolderEntry(final JSONObject json) {
        super();
        folderKey = json.optString("folderkey");
        // optString yields "" for an absent key, so the second spelling is tried only when the
        // first is missing or empty; if both are absent the key stays "".
        if ("".equals(folderKey)) {
            folderKey = json.optString("folder_key");
        }
        name = json.optString("name");
        // A missing or non-numeric count throws inside parseInt and is replaced by 0.
        try {
            folderCount = Integer.parseInt(json.optString("folder_count"));
        } catch (Exception e) {
            folderCount = 0;
        }
        try {
            fileCount = Integer.parseInt(json.optString("file_count"));
        } catch (Exception e) {
            fileCount = 0;
        }

        tags = json.optString("tags");
        revision = json.optString("revision");
        flag = json.optString("flag");
        created = RestUtil.parseDate(json.optString("created"), MediaFireBase.dateFormat);
        modified = RestUtil.parseDate(json.optString("created"), MediaFireBase.dateFormat);
        description = json.optString("description");
        // True only for a privacy value of "public" in any case; getBusy hands out this same
        // AtomicBoolean instance.
        isPublic = new AtomicBoolean("public".equalsIgnoreCase(json.optString("privacy")));
        dropboxEnabled = json.optString("dropbox_enabled").equalsIgnoreCase("yes");

    }

    @Override
    public String getQuery() {
        return folderKey;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    public long getSize() {
        return modified;
    }

    /**
     * Counts sub-items of both kinds; for 3 folders and 4 files it returns 7.
     */
    @Override
    public long getExtraSize() {
        return fileCount + folderCount;
    }

    @Override
    public AtomicBoolean getBusy() {
        return isPublic;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getDetail() {
        return "";
    }

}
