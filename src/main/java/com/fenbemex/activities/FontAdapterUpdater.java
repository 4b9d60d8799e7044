/*
 * Hands a finished FontAdapter to the font viewer: it clears the loading state, installs the
 * adapter on the list, then posts FontScrollToSelection 100 ms later to jump to the current
 * position.
 */
package com.fenbemex.activities;

final class FontAdapterUpdater implements Runnable
{
	private final FontViewerActivity activity;
	private final FontViewerActivity.FontAdapter adapter;

	FontAdapterUpdater(FontViewerActivity activity, FontViewerActivity.FontAdapter adapter)
	{
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public final void run()
	{
		final FontViewerActivity def = activity;
		final FontViewerActivity.FontAdapter adapter = this.adapter;
	def.setLoading(false);
			def.listView.setAdapter(adapter);
			def.handler.postDelayed(new FontScrollToSelection(def), 100);
	}
}
