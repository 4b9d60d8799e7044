/*
 * Sets the inherited client field to a SugarSyncProvider built from fixed application identifiers
 * plus the caller's charset, read-only flag, config directory, illegal-character setting and API
 * key.
 */
package com.fenbemex.provider;

import com.fenbemex.cloud.sugarsync.SugarSyncProvider;

import java.nio.charset.Charset;

final class SmbConfigProvider extends NetExplorer {

	SmbConfigProvider(Charset charset, boolean readOnly, String configDir, boolean fixIllegalChars, String apiKey) {

		client = new SugarSyncProvider("YOUR_APP_ID", "NjA4MDM2NDEzNTk4MTYxNDc4MzQ",
				"MjZuYhC3CTvhEGCxIEXjIbL4HZVdDxR8QfdkHSRqYCL", charset, readOnly, configDir, fixIllegalChars, apiKey);

	}

}
