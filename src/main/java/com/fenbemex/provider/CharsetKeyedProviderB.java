/*
 * Wraps a CloudClient, built from the given charset, SSL flag and option values, for use as a
 * NetExplorer. File id, parent path and remote path all return the same UriUtils-normalized path,
 * taken from the FileInfo or from the argument.
 */
package com.fenbemex.provider;

import app.util.UriUtils;

import com.fenbemex.cloud.CloudClient;
import com.fenbemex.fileinfo.FileInfo;

import java.nio.charset.Charset;

final class CharsetKeyedProviderB extends NetExplorer {

	CharsetKeyedProviderB(Charset charset, boolean ssl, String encoding, boolean flag, String options) {
		client = new CloudClient("YOUR_APP_KEY", "YOUR_APP_SECRET", charset, ssl, encoding, flag, options);
	}

	@Override
	public final String getFileId(FileInfo fi) {
		return UriUtils.normalizePath(fi.path);
	}

	@Override
	public final String getParentPath(String path) {
		return UriUtils.normalizePath(path);
	}

	@Override
	public final String getRemotePath(FileInfo fi) {
		return UriUtils.normalizePath(fi.path);
	}

}
