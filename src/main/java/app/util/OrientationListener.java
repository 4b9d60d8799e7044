/*
 * Turns sensor angles into one of four rotation codes and calls back only when the code changes.
 */
package app.util;

import android.app.Activity;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public final class OrientationListener extends OrientationEventListener {

	public static interface RotationCallback {
		void onRotation(int rotation);
	}

	private RotationCallback callback;
	/**
	 * Starts at 0, so a first reading that maps to 0 fires no callback.
	 */
	private int rotation;

	public OrientationListener(Activity activityThatCares,
			RotationCallback callback) {
		super(activityThatCares, SensorManager.SENSOR_DELAY_NORMAL);
		this.callback = callback;
	}

	@Override
	public final void onOrientationChanged(int rotation) {

		if (rotation == -1) {
			return;
		}

		int r;

		// The ranges share their edges and the first match wins. An angle of 140 gives 0, 220
		// gives 3, and 300 gives 1. Angles below 60 or above 300 give 2.
		if (rotation >= 60 && rotation <= 140) {
			r = 0;
		} else if (rotation >= 140 && rotation <= 220) {
			r = 3;
		} else if (rotation >= 220 && rotation <= 300) {
			r = 1;
		} else {
			r = 2;
		}

		if (r != this.rotation) {
			this.rotation = r;
			if (callback != null)
				callback.onRotation(this.rotation);
		}
	}

}
