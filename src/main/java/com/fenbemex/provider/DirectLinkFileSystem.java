/*
 * Provider that builds its client from the given charset, flags, id and parameter and advertises
 * four option keys.
 */
package com.fenbemex.provider;

import com.fenbemex.h.a.box.BoxProvider;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

final class DirectLinkFileSystem extends NetExplorer {
	DirectLinkFileSystem(Charset chartset, boolean useGzip, String id, boolean isFtp, String ftpParam) {
		client = new BoxProvider("YOUR_APP_KEY", "YOUR_APP_SECRET", chartset, useGzip, id, isFtp, ftpParam);
	}

	@Override
	public final Map<String, String> getExtras() {
		// Insertion order is kept, and each option starts with an empty value.
		final Map<String, String> ext = new LinkedHashMap<String, String>();
		ext.put("direct_link", "");
		ext.put("trust", "");
		ext.put("encoding", "");
		ext.put("keep_alive", "");
		return ext;
	}
}
