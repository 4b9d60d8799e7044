/*
 * Binds the inherited client to a drive client and reports two things to callers: thumbnails are
 * supported, and there is a fixed set of extra setting keys.
 */
package com.fenbemex.provider;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleDriveAuthClient extends NetExplorer {

	GoogleDriveAuthClient(final Charset encoding, final boolean trustInvalidCertificates, final String userAgent,
			final boolean keepAlive, final String externalLogin) {
		// Unlike the sibling clients, only one credential string is passed, and a fixed literal is
		// inserted between keepAlive and externalLogin.
		client = new com.fenbemex.cloud.gdrive.GoogleDriveClient("YOUR_CLIENT_ID", encoding, trustInvalidCertificates,
						userAgent,
						keepAlive,
						"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36",
						externalLogin);
	}

	@Override
	public final boolean supportsThumbnails() {
		return true;
	}

	@Override
	public final Map<String, String> getExtras() {
		// LinkedHashMap keeps insertion order, so callers iterate the five keys in exactly this
		// order, each mapped to an empty string.
		final Map<String, String> extras = new LinkedHashMap<String, String>();
		extras.put("trust", "");
		extras.put("encoding", "");
		extras.put("keep_alive", "");
		extras.put("user_agent", "");
		extras.put("external_login", "");
		return extras;
	}

}
