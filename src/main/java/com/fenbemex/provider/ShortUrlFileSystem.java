/*
 * Provider whose client is built from the given charset, flags, id and key; ids and paths are the
 * remote form of the item path, and four option keys are advertised.
 */
package com.fenbemex.provider;

import app.util.UriUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.h.a.dropbox.DropboxService;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

final class ShortUrlFileSystem extends NetExplorer {
	ShortUrlFileSystem(Charset charset, boolean useGzip, String id, boolean keepAlive, String key) {
		client = new DropboxService("YOUR_APP_KEY", "YOUR_APP_SECRET", charset, useGzip, id, keepAlive, key);
	}

	@Override
	public final String getFileId(FileInfo info) {
		return UriUtils.toRemotePath(info.path);
	}

	@Override
	public final String getDownloadUrl(FileInfo info, boolean verify) throws Exception {
		// verify selects the remote path, otherwise the base class file id and not the override
		// above; the id, verify and the item's remote flag then go to client.readText.
		final String id = verify ? UriUtils.toRemotePath(info.path) : super.getFileId(info);
		return client.readText(id, verify, info.remote);
	}

	@Override
	public final String getRemotePath(FileInfo info) {
		return UriUtils.toRemotePath(info.path);
	}

	@Override
	public final String getParentPath(String path) {
		return UriUtils.toRemotePath(path);
	}

	@Override
	public final Map<String, String> getExtras() {
		// Insertion order is kept, and each option starts with an empty value.
		final Map<String, String> ext = new LinkedHashMap<String, String>();
		ext.put("short_url", "");
		ext.put("trust", "");
		ext.put("encoding", "");
		ext.put("keep_alive", "");
		return ext;
	}

}
