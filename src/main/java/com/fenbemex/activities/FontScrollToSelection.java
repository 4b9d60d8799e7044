/*
 * Scrolls the font list to the activity's currentPosition, but only when both version checks pass,
 * that is on API level 8 (Froyo) or later; otherwise the list stays put.
 */
package com.fenbemex.activities;

import android.os.Build;

import app.util.AndroidVersion;

final class FontScrollToSelection implements Runnable
{
	private final FontViewerActivity activity;

	FontScrollToSelection(FontViewerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		final FontViewerActivity def = activity;
		if (AndroidVersion.atLeastSdk8() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				def.listView.setSelection(def.currentPosition);
			}
	}
}
