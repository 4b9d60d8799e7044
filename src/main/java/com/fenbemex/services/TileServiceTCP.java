/*
 * Quick settings tile for the TCP server. A click flips the tile and calls startTcpServer only
 * when the flipped tile disagrees with the server. When they agree, the click just corrected a
 * stale tile. onStartListening saves the tile so TCPServerService.updateWidget can update it.
 */
package com.fenbemex.services;

import android.annotation.TargetApi;
import android.service.quicksettings.Tile;

import com.fenbemex.NavigationHub;

@TargetApi(24)
public class TileServiceTCP extends ServerTile {

	public static Tile tile;

	@Override
	public void onClick() {
		super.onClick();

		Tile tcpTile = getQsTile();
		toggleState(tcpTile);

		if ((tcpTile.getState() == Tile.STATE_ACTIVE && TCPServerService.isRunning())
				|| (tcpTile.getState() == Tile.STATE_INACTIVE && !TCPServerService.isRunning())) {
			return;
		}

		NavigationHub.startTcpServer(this, null, 2);
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		tile = getQsTile();
		setTileState(getQsTile(), TCPServerService.isRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
	}

	@Override
	public void onStopListening() {
		super.onStopListening();
		setTileState(getQsTile(), TCPServerService.isRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
	}
}
