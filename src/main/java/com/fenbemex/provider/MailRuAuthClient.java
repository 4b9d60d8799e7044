/*
 * Binds the inherited client to a file system and maps each item to its server path, passed
 * through toRemotePath and then encodeUri. Remote path, file id and parent path all use that same
 * formula, so an item's id always equals its remote path.
 */
package com.fenbemex.provider;

import app.util.UriUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.cloud.mailru.MailRuFileSystem;

import java.nio.charset.Charset;

/**
 * The server paths of items, URI-encoded, are what this client is sent.
 */
final class MailRuAuthClient extends NetExplorer {

	MailRuAuthClient(final Charset encoding, final boolean sslTrustAll, final String proxy, final boolean verbose, final String extras) {
		client = new MailRuFileSystem("YOUR_APP_ID", "YOUR_CLIENT_SECRET", encoding, sslTrustAll, proxy, verbose, extras);
	}

	@Override
	public final String getRemotePath(FileInfo item) {
		return UriUtils.encodeUri(UriUtils.toRemotePath(item.path));
	}

	@Override
	public final String getDownloadUrl(final FileInfo item, final boolean link) throws Exception {
		// With link true the encoded server path is sent; otherwise NetExplorer's own
		// getRemotePath is used. Both link and item.remote are passed to readText as well.
		return client.readText(link ? UriUtils.encodeUri(UriUtils.toRemotePath(item.path)) : super.getRemotePath(item), link, item.remote);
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
