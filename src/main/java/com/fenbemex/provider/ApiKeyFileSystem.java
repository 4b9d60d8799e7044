/*
 * Provider whose client is built from the given encoding, flags, id and secret; file id, remote
 * path and parent path are all UriUtils.toRemotePath of the given path, so the three agree for any
 * one item.
 */
package com.fenbemex.provider;

import app.util.UriUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.h.a.baidu.BaiduFileSystem;

import java.nio.charset.Charset;

final class ApiKeyFileSystem extends NetExplorer {
	ApiKeyFileSystem(Charset encoding, boolean zipMode, String id, boolean useGzip, String secret) {
		client = new BaiduFileSystem("YOUR_APP_KEY", "YOUR_APP_SECRET", encoding, zipMode, id, useGzip, secret);
	}

	@Override
	public final String getFileId(final FileInfo info) {
		return UriUtils.toRemotePath(info.path);
	}

	@Override
	public final String getRemotePath(FileInfo info) {
		return UriUtils.toRemotePath(info.path);
	}

	@Override
	public final String getParentPath(String path) {
		return UriUtils.toRemotePath(path);
	}
}
