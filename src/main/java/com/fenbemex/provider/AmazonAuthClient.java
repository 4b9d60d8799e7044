/*
 * Sets the inherited client field to a backend built from two fixed credential strings plus the
 * caller's five constructor arguments, passed in unchanged.
 */
package com.fenbemex.provider;

import java.nio.charset.Charset;

final class AmazonAuthClient extends NetExplorer {

	AmazonAuthClient(final Charset encoding, final boolean trustInvalidCertificates, final String userAgent,
			final boolean keepAlive, final String externalLogin) {
		client = new com.fenbemex.cloud.amazon.AmazonDrive("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET",
				encoding, trustInvalidCertificates, userAgent, keepAlive, externalLogin);
	}

}
