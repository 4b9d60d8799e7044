package com.c.b.a.a.a.a;

import android.util.Log;

/**
 * Stand-in for the crash-reporting SDK's hook for caught (non-fatal) exceptions. No report
 * service is reachable here, so each one goes to the system log instead of a report queue.
 */
public final class a_2 {

	public static void a(Throwable throwable) {
		Log.w("CrashReport", "Non-fatal exception", throwable);
	}
}
