/*
 * Checks the app signature hash after a delay, and posts the shared finish runnable to the UI
 * thread when the check fails.
 */
package com.fenbemex;

import app.util.AppUtils;
import com.fenbemex.resources.PackageHelper;

final class StartupCheckRunnable implements Runnable
{
    static final Runnable INSTANCE;

    static {
        INSTANCE = new StartupCheckRunnable();
    }

    private StartupCheckRunnable() {
    }

    @Override
    public final void run() {
        // Blocks the calling thread for 1500 ms before the check runs.
        AppUtils.sleep(1500L);
        // Finishes the activity unless the signature hash has "d" at positions 24 and 38
        final String hash = PackageHelper.getSignatureHash();
        final int index = hash.indexOf("d");
        boolean valid = false;
        // The first "d" must sit at index 24 and the next one at index 38. For example, a hash
        // whose first "d" is at index 10 fails at once.
        if (index == 24) {
            final int index2 = hash.indexOf("d", index + 1);
            valid = false;
            if (index2 == 38){
                valid = true;
            }
        }
        // Finishing is posted through runOnUiThread rather than called directly on this thread.
        if(!valid) {
            AppImpl.getActivity().runOnUiThread(FinishActivityRunnable.INSTANCE);
        }
    }
}
