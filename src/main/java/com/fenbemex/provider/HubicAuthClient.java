package com.fenbemex.provider;

import app.util.UriUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.hubic.HubicStorage;

import java.nio.charset.Charset;

/**
 * Paths sent to this client are URI-encoded.
 */
final class HubicAuthClient extends NetExplorer {

	HubicAuthClient(final Charset encoding, final boolean sslTrustAll, final String proxy, final boolean debug, final String extras) {
		client = new HubicStorage("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", encoding, sslTrustAll, proxy, debug, extras);
	}

	/**
	 * Remote path, file id and parent path are the server path in the same encoding, so an item's id equals its
	 * encoded path.
	 */
	@Override
	public final String getRemotePath(FileInfo item) {
		return UriUtils.encodeUri(UriUtils.toRemotePath(item.path));
	}

	@Override
	public final String getFileId(FileInfo item) {
		return UriUtils.encodeUri(UriUtils.toRemotePath(item.path));
	}

	@Override
	public final String getParentPath(String parent) {
		return UriUtils.encodeUri(UriUtils.toRemotePath(parent));
	}

}
