/*
 * Shared, stateless item listener for the hex list; every click, whatever its position or id, goes
 * to the static HexViewerActivity.handleItemClick.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

final class HexItemClickListener implements AdapterView.OnItemClickListener
{
	static final AdapterView.OnItemClickListener INSTANCE = new HexItemClickListener();

	private HexItemClickListener()
	{
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		HexViewerActivity.handleItemClick();
	}
}
