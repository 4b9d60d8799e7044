// Stand-in for the crash reporting SDK's exception logger (the code also names it ErrorReporter,
// ErrorLog): no report leaves the device, the exception is written to the local log.
package com.common.base.app.util.error.report;

import android.util.Log;

public final class DocumentUtil {
    private static final String TAG = "CrashReport";

    private DocumentUtil() {
    }

    /** Records a caught exception that the code chose to report rather than rethrow. */
    public static void logException(Throwable e) {
        Log.w(TAG, String.valueOf(e), e);
    }
}
