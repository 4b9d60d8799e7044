/*
 * Sets the inherited client to a provider built from two fixed credential strings and the five
 * constructor arguments, forwarded in order.
 */
package com.fenbemex.provider;

import java.nio.charset.Charset;

final class DropboxAuthClient extends NetExplorer {

	DropboxAuthClient(final Charset encoding, final boolean sslTrustAll, final String proxy, final boolean includeTracks, final String extras) {
		client = new com.fenbemex.fourshared.FourSharedProvider("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", encoding, sslTrustAll, proxy, includeTracks, extras);
	}

}
