/*
 * Turns a B2 file or bucket JSON object into a listing entry with an absolute path, name, parent
 * path, size, hash and modification time. Placeholder objects ending in "/.bzEmpty" are folded
 * into the folder that contains them, so for parent "/photos" and fileName "a/.bzEmpty" the entry
 * becomes directory "/photos/a" with parent "/photos". getQuery encodes fileId and compressed path
 * in the form that B2FileSystem's loadChildren decodes.
 */
package com.fenbemex.backblaze;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.PathUtils;

import android.text.TextUtils;

import com.fenbemex.fileinfo.FileInfoBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class BackblazeFile extends FileInfoBase {

	public String fileId;

	String path = "/";

	public String parentPath;

	public boolean directory;

	public long size;

	public String sha1;

	public String name;

	private long lastModified;

	public BackblazeFile(String parentPath, JSONObject object) {
		directory = object.optBoolean("dir");
		fileId = object.optString("fileId");

		size = object.optLong("size");
		// Listing results report "size" while upload results report "contentLength", so the second
		// is the fallback.
		if (size == 0) {
			size = object.optLong("contentLength");
		}

		sha1 = object.optString("contentSha1");

		path = AppUtils.joinPath(parentPath, object.optString("fileName"));
		if (path.length() == 0 || path.charAt(0) != '/') {
			path = '/' + path;
		}

		name = PathUtils.getFileName(path);
		this.parentPath = AppUtils.getParentPath(path);

		// an empty placeholder file marks a folder
		if (path.endsWith("/.bzEmpty")) {
			directory = true;
			path = this.parentPath;
			name = PathUtils.getFileName(path);
			this.parentPath = AppUtils.getParentPath(path);
		}

		JSONObject info = object.optJSONObject("fileInfo");
		// Without a fileInfo object, lastModified stays 0; with one but no stored time, it falls
		// back to the current time.
		if (info != null) {
			String src_last_modified_millis = info.optString("src_last_modified_millis");
			if (TextUtils.isEmpty(src_last_modified_millis)) {
				lastModified = System.currentTimeMillis();
			} else {
				lastModified = Long.parseLong(src_last_modified_millis);
			}
		}

	}

	@Override
	public final String getQuery() {
		return (TextUtils.isEmpty(fileId) ? "" : fileId) + ":" + CommonUtils.compressString(path);
	}

	@Override
	public final String getDescription() {
		return "";
	}

	@Override
	public final String getDetail() {
		return sha1;
	}

	@Override
	public final long getExtraSize() {
		return size;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final long getSize() {
		return lastModified;
	}

	@Override
	public final AtomicBoolean getBusy() {
		return null;
	}

	@Override
	public final boolean isRemote() {
		return directory;
	}

	@Override
	public final String getSubtitle() {
		return "";
	}

}
