/*
 * Base Quick Settings tile service that shows an on or off state with one shared icon. Static
 * helpers move a tile between active and inactive. setTileState is the one place that sets the
 * state, attaches the lazily loaded icon and pushes the update, and it does nothing when the state
 * is already the requested one. Tiles are set inactive when added and when removed.
 */
package com.fenbemex.services;

import android.annotation.TargetApi;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

/**
 * Quick settings toggle for a server.
 */
@TargetApi(Build.VERSION_CODES.N)
abstract class ServerTile extends TileService {

    /**
     * Built once from the theme bitmap on the first state change and reused for every tile after
     * that.
     */
    static Icon tileIcon;

    protected static void toggleState(Tile tile) {
        switch (tile.getState()) {
            case Tile.STATE_ACTIVE:
                setTileState(tile, Tile.STATE_INACTIVE);
                break;
            case Tile.STATE_INACTIVE:
                setTileState(tile, Tile.STATE_ACTIVE);
                break;
            // Unavailable tiles are left as they are.
            case Tile.STATE_UNAVAILABLE:
                break;
        }
    }

    static void setTileState(Tile tile, int state) {
        // An unchanged state returns early, so no icon is attached and updateTile is not called.
        if (tile.getState() == state) {
            return;
        }
        tile.setState(state);
        if (tileIcon == null) {
            tileIcon = Icon.createWithBitmap(Theme.loadBitmap(R.drawable.notification_server));
        }
        tile.setIcon(tileIcon);
        tile.updateTile();
    }

    public static void setActive(Tile tile) {
        // A null tile is ignored; an unavailable tile is made active.
        if (tile != null && tile.getState() != Tile.STATE_ACTIVE) {
            setTileState(tile, Tile.STATE_ACTIVE);
        }
    }

    public static void setInactive(Tile tile) {
        // Only an active tile is switched, so an unavailable tile stays unavailable.
        if (tile != null && tile.getState() == Tile.STATE_ACTIVE) {
            setTileState(tile, Tile.STATE_INACTIVE);
        }
    }

    @Override
    public void onTileAdded() {
        setTileState(getQsTile(), Tile.STATE_INACTIVE);
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        setTileState(getQsTile(), Tile.STATE_INACTIVE);
        super.onTileRemoved();
    }

}
