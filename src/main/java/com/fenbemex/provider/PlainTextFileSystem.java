/*
 * Constructor-only provider whose client takes two empty strings followed by the given encoding,
 * flags, device id and zip entry.
 */
package com.fenbemex.provider;

import com.fenbemex.backblaze.B2FileSystem;

import java.nio.charset.Charset;

final class PlainTextFileSystem extends NetExplorer {

	PlainTextFileSystem(Charset encoding, boolean debugMode, String deviceId, boolean zipMode, String zipEntry) {
		client = new B2FileSystem("", "", encoding, debugMode, deviceId, zipMode, zipEntry);
	}
}
