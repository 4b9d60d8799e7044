/*
 * Forwards a click to the browser's page handler together with the pager's focused page, passing
 * true as the third argument.
 */
package com.fenbemex.activities;

import android.view.View;

final class PageClickListener implements View.OnClickListener
{
	private final BrowseActivity browser;

	PageClickListener(BrowseActivity owner)
	{
		this.browser = owner;
	}

	@Override
	public final void onClick(View v)
	{
		BrowseActivity br = browser;
		br.pageHandler.handleClick(v, br.pager.getFocusedPage(), true);
	}
}
