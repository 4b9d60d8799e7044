/*
 * Quick settings tile for the FTP server. A click first flips the tile and then compares it with
 * the server. If the tile was stale, the flip makes the two agree and nothing else happens;
 * otherwise startFtpServer toggles the server. onStartListening stores the tile in the static
 * field.
 */
package com.fenbemex.services;

import android.annotation.TargetApi;
import android.service.quicksettings.Tile;

import com.fenbemex.NavigationHub;

@TargetApi(24)
public class TileServiceFTP extends ServerTile {

	public static Tile tile;

	@Override
	public void onClick() {
		super.onClick();

		Tile tile = getQsTile();
		toggleState(tile);
		// For example, with the server running but the tile inactive, the flip makes the tile
		// active and matching, so the click only corrects the tile.
		if (tile.getState() == Tile.STATE_ACTIVE && FTPServerService.isServerRunning()
				|| tile.getState() == Tile.STATE_INACTIVE && !FTPServerService.isServerRunning()) {
			return;
		}

		NavigationHub.startFtpServer(this, null, 2);
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		tile = getQsTile();
		setTileState(getQsTile(), FTPServerService.isServerRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
	}

	@Override
	public void onStopListening() {
		super.onStopListening();
		setTileState(getQsTile(), FTPServerService.isServerRunning() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
	}
}
