/*
 * Quick settings tile for the HTTP server. A click flips the tile and only toggles the server
 * through startHttpServer when the two disagree afterwards; when they agree, the click just
 * corrected a stale tile. The static tile field is what HTTPServerService.updateWidget updates
 * when the server changes.
 */
package com.fenbemex.services;

import android.annotation.TargetApi;
import android.service.quicksettings.Tile;

import com.fenbemex.NavigationHub;

@TargetApi(24)
public class TileServiceHTTP extends ServerTile {

	public static Tile tile;

	@Override
	public void onClick() {
		super.onClick();

		Tile tile = getQsTile();
		toggleState(tile);
		if (tile.getState() == Tile.STATE_ACTIVE && HTTPServerService.isRunning()
				|| tile.getState() == Tile.STATE_INACTIVE && !HTTPServerService.isRunning()) {
			return;
		}

		NavigationHub.startHttpServer(this, null, 2);
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		tile = getQsTile();
		setTileState(getQsTile(), HTTPServerService.isRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
	}

	@Override
	public void onStopListening() {
		super.onStopListening();
		setTileState(getQsTile(), HTTPServerService.isRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
	}
}
