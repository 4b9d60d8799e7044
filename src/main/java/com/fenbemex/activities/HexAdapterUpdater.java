/*
 * Installs the hex dump adapter on the UI thread after HexLoadTask succeeds, turning the loading
 * state off first.
 */
package com.fenbemex.activities;

final class HexAdapterUpdater implements Runnable
{
	private final HexViewerActivity activity;
	private final HexViewerActivity.HexAdapter adapter;

	HexAdapterUpdater(HexViewerActivity activity, HexViewerActivity.HexAdapter adapter)
	{
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public final void run()
	{
	activity.setLoading(false);
					activity.listView.setAdapter(adapter);
	}
}
