/*
 * Builds one file entry from a JSON object of a storage listing: the name is the last path part,
 * the modification time is parsed with the shared pattern, the directory flag comes from three
 * content types, and the hash and the byte count are copied over. The overrides hand these values
 * back: getSubtitle gives the hash, isRemote gives the directory flag, getSize gives the
 * modification time and getExtraSize gives the byte count.
 */
package com.fenbemex.hubic;

import app.util.PathUtils;

import com.fenbemex.fileinfo.FileInfoBase;
import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class HubicEntry extends FileInfoBase {

	private long size;

	String name;
	public boolean directory;

	private long lastModified;

	private String hash;

	/**
	 * Blank entry whose fields keep their defaults; the storage seeds it as the root.
	 */
	public HubicEntry() {

	}

	public HubicEntry(JSONObject js) {
		name = PathUtils.getFileName(js.optString("name"));
		lastModified = RestUtil.parseDate(js.optString("last_modified"), HubicDateFormats.dateFormat);
		String remoteType = js.optString("content_type");
		this.directory = remoteType.equals("application/directory") || remoteType.equals("application/container") || remoteType.equals("httpd/unix-directory");
		hash = js.optString("hash");
		size = js.optLong("bytes");
	}

	@Override
	public String getQuery() {
		return "";
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getSubtitle() {
		return hash;
	}

	@Override
	public boolean isRemote() {
		return directory;
	}

	@Override
	public long getSize() {
		return lastModified;
	}

	@Override
	public long getExtraSize() {
		return size;
	}

	@Override
	public String getDetail() {
		return "";
	}

	@Override
	public AtomicBoolean getBusy() {
		return null;
	}

}
