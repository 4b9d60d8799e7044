/*
 * Holds one item from a Baidu storage JSON reply and maps its fields onto the FileInfoBase
 * getters.
 */
package com.fenbemex.h.a.baidu;

import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfoBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class BaiduFileEntry extends FileInfoBase {
	private String fsId = "0", path, md5;
	private long modified, size;
	/**
	 * Public so that BaiduFileSystem.getItem can mark a folder it has just created.
	 */
	public boolean directory;

	/**
	 * A missing field falls back to the optX default: an empty string, or 0 for numbers. An absent
	 * isdir therefore means a file.
	 */
	public BaiduFileEntry(JSONObject json) {
		fsId = json.optString("fs_id");
		path = PathUtils.getFileName(json.optString("path"));
		directory = json.optInt("isdir") == 1;
		// mtime arrives in seconds and is scaled to milliseconds, so a value of 5 becomes 5000.
		modified = json.optLong("mtime") * 1000;
		md5 = json.optString("md5");
		size = json.optLong("size");
	}

	/**
	 * Used for the root entry. fsId stays "0" and the other fields keep their Java defaults.
	 */
	public BaiduFileEntry() {
	}

	/**
	 * None: the client addresses items by their paths (the fs_id is no argument of its calls).
	 */
	@Override
	public String getQuery() {
		return "";
	}

	@Override
	public String getName() {
		return path;
	}

	@Override
	public boolean isRemote() {
		return directory;
	}

	@Override
	public long getSize() {
		return modified;
	}

	@Override
	public long getExtraSize() {
		return size;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public AtomicBoolean getBusy() {
		return null;
	}

	@Override
	public String getSubtitle() {
		return md5;
	}

	@Override
	public String getDetail() {
		return "";
	}
}
