/*
 * When run, looks up the browser's current tab and posts a PageSwitchRunnable for the stored page
 * to its content view, 100 ms later.
 */
package com.fenbemex.activities;

final class DelayedPageRunnable implements Runnable
{
	private final BrowseActivity browser;
	private final int pos;

	DelayedPageRunnable(BrowseActivity owner, int pos)
	{
		browser = owner;
		this.pos = pos;
	}

	@Override
	public final void run()
	{
		BrowseActivity br = browser;
		int page = pos;
		br.getCurrentTab().contentView.postDelayed(new PageSwitchRunnable(br, page), 100L);
	}
}
