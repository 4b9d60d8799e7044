/*
 * Maps one metadata JSON object onto FileInfoBase. It keeps only the last path segment as the name
 * and parses the modified time with the shared date pattern.
 */
package com.fenbemex.h.a.meocloud;

import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MeoFileItem extends FileInfoBase {

	private String path;
	private boolean isDir;
	private String md5;
	private String sha1;
	private String rev;
	private AtomicBoolean isLink;
	private long modifiedTime;
	private long size;

	/**
	 * Leaves every field empty. isLink stays null, so getBusy returns null for such items, the
	 * root entry among them.
	 */
	public MeoFileItem() {
	}

	public MeoFileItem(JSONObject oj) {
		path = oj.optString("path");
		path = PathUtils.getFileName(path);
		modifiedTime = RestUtil.parseDate(oj.optString("modified"), DateFormats.dateFormat);
		isDir = oj.optBoolean("is_dir");
		md5 = oj.optString("md5");
		sha1 = oj.optString("sha1");
		try {
			// bytes is read as a string; if it is missing or not a number, size stays 0.
			size = Long.parseLong(oj.optString("bytes"));
		} catch (Exception ignore) {
		}
		rev = oj.optString("rev");
		isLink = new AtomicBoolean(oj.optBoolean("is_link"));
	}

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
		return isDir;
	}

	@Override
	public long getSize() {
		// Returns the parsed modified time; the byte count comes from getExtraSize.
		return modifiedTime;
	}

	@Override
	public long getExtraSize() {
		return size;
	}

	@Override
	public AtomicBoolean getBusy() {
		return isLink;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getSubtitle() {
		return md5;
	}

	@Override
	public String getDetail() {
		return sha1;
	}

}
