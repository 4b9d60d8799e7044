// Stand-in for the advertising id client: no ad service is present here, so there is no
// advertising id to read; callers get an Info without an id, as on a device with ads limited.
package com.external.ads.identifier.lookup.client;

import android.content.Context;

public final class AdvertisingIdReader {
    public static final class Info {
        /** The advertising id, or null when none is available. */
        public final String id;

        Info(String id) {
            this.id = id;
        }
    }

    private AdvertisingIdReader() {
    }

    public static Info getInfo(Context context) {
        return new Info(null);
    }
}
