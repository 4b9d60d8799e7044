/*
 * Builds a file record from one JSON object of a MediaFire API reply and serves it through the
 * FileInfoBase getters. Every string field is read with optString, so a missing key leaves an
 * empty string instead of throwing. The view and download counts and the size fall back to 0 when
 * their text does not parse. The view link and the flag returned by getBusy are both fixed once,
 * in the constructor.
 */
package com.fenbemex.h.a.mediafire;

import android.text.TextUtils;

import com.fenbemex.http.RestUtil;
import com.fenbemex.fileinfo.FileInfoBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class FileEntry extends FileInfoBase {

    private String revision, fileName, mimeType, flag, hash, description, privacy, fileType, quickKey, viewUrl;

    private boolean passwordProtected;

    private int views, downloads;

    private long size;

    private long created;

    private AtomicBoolean canView;

    public FileEntry() {
        super();
    }

    public FileEntry(final JSONObject json) {
        super();
        revision = json.optString("revision");
        fileName = json.optString("filename");
        mimeType = json.optString("mimetype");
        flag = json.optString("flag");
        hash = json.optString("hash");
        created = RestUtil.parseDate(json.optString("created"), MediaFireBase.dateFormat);
        description = json.optString("description");
        privacy = json.optString("privacy");
        fileType = json.optString("filetype");
        // Only a value of "yes", in any case, marks the file as protected; an absent key gives ""
        // and so false.
        passwordProtected = json.optString("password_protected").equalsIgnoreCase("yes");
        quickKey = json.optString("quickkey");

        // optString returns "" for a missing key and Integer.parseInt("") throws, so an absent or
        // non-numeric count becomes 0; for example "12" gives 12 and "" gives 0.
        try {
            views = Integer.parseInt(json.optString("views"));
        } catch (Exception e) {
            views = 0;
        }
        try {
            downloads = Integer.parseInt(json.optString("downloads"));
        } catch (Exception e) {
            downloads = 0;
        }
        try {
            size = Long.parseLong(json.optString("size"));
        } catch (Exception e) {
            size = 0;
        }

        // The links object may be absent; then viewUrl stays null and the flag below is false, the
        // same as for an empty "view" value.
        JSONObject links = json.optJSONObject("links");
        viewUrl = links != null ? links.optString("view") : null;
        canView = new AtomicBoolean(!TextUtils.isEmpty(viewUrl));
    }

    @Override
    public String getQuery() {
        return quickKey;
    }

    @Override
    public String getName() {
        return fileName;
    }

    @Override
    public boolean isRemote() {
        return false;
    }

    @Override
    public long getSize() {
        return created;
    }

    @Override
    public long getExtraSize() {
        return size;
    }

    @Override
    public AtomicBoolean getBusy() {
        return canView;
    }

    @Override
    public String getDescription() {
        return quickKey;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getDetail() {
        return hash;
    }
}
