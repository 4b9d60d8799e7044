/*
 * Turns one drive item JSON object into a file-info entry. The id serves as both query and
 * description, and a folder object marks folders and supplies the child count. The timestamp and
 * byte size stay package-visible so the file system can overwrite them after uploads and folder
 * creation.
 */
package com.fenbemex.h.onedrive;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final public class DriveItem extends FileInfoBase {
	private String id;
	private String name;
	long lastModified;
	private boolean isFolder;

	private int childCount;
	long size;

	/**
	 * Every field keeps its default here; the file system uses this instance as the drive root
	 * entry.
	 */
	public DriveItem() {
	}

	public DriveItem(JSONObject json) {
		id = json.optString("id");
		name = json.optString("name");
		lastModified = RestUtil.parseDate(json.optString("lastModifiedDateTime"), DateFormats.isoFormat);
		// Files have no folder object, so for them isFolder stays false and childCount stays zero.
		JSONObject folderInfo = json.optJSONObject("folder");
		if (folderInfo != null) {
			isFolder = true;
			childCount = folderInfo.optInt("childCount");
		}
		size = json.optLong("size");
	}

	@Override
	final public String getQuery() {
		return id;
	}

	@Override
	final public String getName() {
		return name;
	}

	@Override
	final public boolean isRemote() {
		return isFolder;
	}

	@Override
	final public long getSize() {
		return lastModified;
	}

	@Override
	final public long getExtraSize() {
		return size;
	}

	@Override
	final public AtomicBoolean getBusy() {
		return null;
	}

	@Override
	final public String getDescription() {
		return id;
	}

	@Override
	final public String getSubtitle() {
		return "";
	}

	@Override
	final public String getDetail() {
		return "";
	}
}
