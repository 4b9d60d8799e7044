/*
 * Wraps a file or folder JSON record as a FileInfoBase, with the id as its query and the folder
 * flag supplied by the caller, because files and folders share the same JSON shape. The
 * no-argument constructor builds the placeholder root entry.
 */
package com.fenbemex.fourshared;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class FourSharedItem extends FileInfoBase {
	private String name;
	private long size;
	private long modifiedTime;
	private boolean folder;
	private String md5;
	String downloadPage;
	private AtomicBoolean shared;
	/**
	 * Defaults to empty so the placeholder root entry answers getQuery with an empty string.
	 */
	String fileId = "";

	public FourSharedItem() {
	}

	public FourSharedItem(JSONObject data, boolean isFolder) {
		fileId = data.optString("id");
		name = data.optString("name");
		size = data.optLong("size");
		modifiedTime = RestUtil.parseDate(data.optString("modified"), FourSharedFormats.MODIFIED_DATE);
		folder = isFolder;
		md5 = data.optString("md5");
		downloadPage = data.optString("downloadPage");
		// ownerOnly is inverted, so a record without that key counts as shared.
		shared = new AtomicBoolean(!data.optBoolean("ownerOnly"));
	}

	@Override
	public String getQuery() {
		return fileId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isRemote() {
		return folder;
	}

	@Override
	public String getDetail() {
		return "";
	}

	@Override
	public long getSize() {
		return modifiedTime;
	}

	@Override
	public long getExtraSize() {
		return size;
	}

	@Override
	public String getSubtitle() {
		return md5;
	}

	@Override
	public AtomicBoolean getBusy() {
		return shared;
	}

	@Override
	public String getDescription() {
		// Only files up to 20 MB expose their id here
		if (size > 20L * 1024 * 1024) {
			return "";
		} else {
			return fileId;
		}
	}
}
