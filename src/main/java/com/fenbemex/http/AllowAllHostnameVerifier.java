/*
 * A hostname verifier that defers to RestUtil.allowHost, which returns true, so every host name
 * passes; configureTls installs its shared instance.
 */
package com.fenbemex.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier implements HostnameVerifier {
    static final HostnameVerifier ALLOW_ALL = new AllowAllHostnameVerifier();

    private AllowAllHostnameVerifier() {
    }

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return RestUtil.allowHost();
    }
}
