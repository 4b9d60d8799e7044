package com.fenbemex.test;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BaseActivity;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric keeps static state from one test to the next in the same process, where Android
 * would start a new one: this clears what the app sets up once per process, and the user has
 * granted storage access, so each screen test starts like a new launch.
 */
public final class FreshProcess {

	private FreshProcess() {
	}

	public static void start() {
		AppImpl.initialized = false;
		BaseActivity.permissionRequestPending = false;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
}
