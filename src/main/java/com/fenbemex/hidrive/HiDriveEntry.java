/*
 * Builds a FileInfoBase item from one JSON object of a HiDrive reply: the name is URI-decoded, the
 * type "dir" marks a directory, and size is kept as sent. The no-argument form leaves every field
 * at its default and serves as the provider's root entry.
 */
package com.fenbemex.hidrive;

import app.util.UriUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import com.fenbemex.fileinfo.FileInfoBase;

public final class HiDriveEntry extends FileInfoBase {

	public HiDriveEntry(final JSONObject json) {
		name = UriUtils.decode(json.optString("name"));
		// mtime comes in seconds and is stored in milliseconds, e.g. 1500 becomes 1500000; optLong
		// gives 0 when the key is absent.
		modified = json.optLong("mtime") * 1000;
		directory = "dir".equals(json.optString("type"));
		size = json.optLong("size");
	}

	public HiDriveEntry() {
	}

	/**
	 * Package-private so HiDriveProvider.listEntries can test it against the filter directly.
	 */
	String name;
	private long modified;
	private boolean directory;
	private long size;

	@Override
	public String getQuery() {
		return "";
	}

	@Override
	public String getName() {
		return name;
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
	public AtomicBoolean getBusy() {
		return null;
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
