/*
 * Sets the inherited client to a service built from two fixed credential strings and the caller's
 * five arguments, in the same order.
 */
package com.fenbemex.provider;

import java.nio.charset.Charset;

final class BoxAuthClient extends NetExplorer {

	BoxAuthClient(final Charset encoding, final boolean sslTrustAll, final String proxy, final boolean includeTracks, final String extras) {
		client = new com.fenbemex.h.foursync.FourSyncService("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", encoding, sslTrustAll, proxy, includeTracks, extras);
	}

}
