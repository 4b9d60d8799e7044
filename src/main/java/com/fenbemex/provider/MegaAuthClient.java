/*
 * Binds the inherited client to a file system built from two fixed credential strings and the five
 * constructor arguments.
 */
package com.fenbemex.provider;

import app.util.UriUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.h.idrive.IDriveFileSystem;

import java.nio.charset.Charset;

/**
 * The server paths of items, URI-encoded, are what this client is sent.
 */
final class MegaAuthClient extends NetExplorer {

	MegaAuthClient(final Charset encoding, final boolean sslTrustAll, final String proxy, final boolean verbose, final String extras) {
		client = new IDriveFileSystem("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", encoding, sslTrustAll, proxy, verbose, extras);
	}

	@Override
	public final String getRemotePath(FileInfo item) {
		// getRemotePath, getFileId and getParentPath share one formula: toRemotePath first, then
		// encodeUri. Ids and remote paths are therefore interchangeable strings.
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
