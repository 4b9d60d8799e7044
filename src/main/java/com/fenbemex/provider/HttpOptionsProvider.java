/*
 * Wraps a WebDavFileSystem client, passing every constructor argument through unchanged. File id,
 * parent path and remote path return the FileInfo path or argument as given, with no
 * normalization. getExtras returns a fixed set of five keys.
 */
package com.fenbemex.provider;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.webdav.WebDavFileSystem;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpOptionsProvider extends NetExplorer {
	
	HttpOptionsProvider(boolean ssl, Charset encoding, boolean flag, String proxyInfo, boolean boverwrite, String options) {
		client = new WebDavFileSystem(ssl, encoding, flag, proxyInfo, boverwrite, options);
	}
	
	@Override
	public final String getFileId(FileInfo fi) {
		return fi.path;
	}
	
	@Override
	public final String getParentPath(String path) {
		return path;
	}
	
	@Override
	public final String getRemotePath(FileInfo fi) {
		return fi.path;
	}
	
	@Override
	public final Map<String, String> getExtras() {
		// A LinkedHashMap keeps insertion order, so callers iterating it see trust, encoding,
		// keep_alive, user_agent, thumbnail in that order. Every value starts empty, and a new map
		// is built on each call.
		Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("trust", "");
		extras.put("encoding", "");
		extras.put("keep_alive", "");
		extras.put("user_agent", "");
		extras.put("thumbnail", "");
		return extras;
	}
	
}
