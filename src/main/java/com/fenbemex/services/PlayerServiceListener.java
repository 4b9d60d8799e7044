/*
 * Relays audio focus changes to the player service, passing the focus flag on to
 * updateNotificationIcon so the notification icon follows focus while something is playing.
 */
package com.fenbemex.services;

import app.util.AudioFocusHelper;

import com.fenbemex.AppImpl;

final class PlayerServiceListener implements AudioFocusHelper.FocusCallback {
    private final PlayerService playerService;

    PlayerServiceListener(PlayerService playerService) {
        this.playerService = playerService;
    }

    @Override
    public final void onFocusChanged(boolean b) {
        PlayerService playerService = this.playerService;
        // The update is skipped when AppImpl.nowPlaying is null.
        if (AppImpl.nowPlaying != null) {
            playerService.updateNotificationIcon(b);
        }
    }
}
