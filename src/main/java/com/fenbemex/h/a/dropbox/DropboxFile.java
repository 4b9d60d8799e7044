/*
 * Wraps one Dropbox metadata JSON object as a FileInfoBase entry, reading every field once in the
 * constructor. Folder status comes only from a .tag of folder, so DropboxService.getItem sets
 * folder itself after create_folder.
 */
package com.fenbemex.h.a.dropbox;

import android.text.TextUtils;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class DropboxFile extends FileInfoBase {
	public boolean folder;
	public String id;
	public long size;
	public String pathLower;
	public String name;
	private long modifiedTime;

	public DropboxFile(JSONObject item) {
		id = item.optString("id");
		size = item.optLong("size");
		folder = item.optString(".tag").equals("folder");
		pathLower = item.optString("path_lower");
		name = item.optString("name");
		String modifiedDate = item.optString("client_modified");
		// An empty client_modified falls back to the current time. A 20-character timestamp is
		// parsed with the no-fraction format, and any other length with the fraction format.
		modifiedTime = TextUtils.isEmpty(modifiedDate) ? System.currentTimeMillis() : RestUtil.parseDate(modifiedDate,
				// formats are inconsistent
				modifiedDate.length() == 20 ? DropboxDateFormats.DATE_FORMAT_NO_FRACTION
						: DropboxDateFormats.DATE_FORMAT_FRACTION);
	}

	@Override
	public String getQuery() {
		return TextUtils.isEmpty(id) ? "" : id;
	}

	@Override
	public boolean isRemote() {
		return folder;
	}

	@Override
	public String getName() {
		return name;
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
