package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for com.google.android.gms.games.PlayersClient (not served): the one local player.
 */
public final class PlayersClient {
    static final Player localPlayer = new Player("Local player");

    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        return PlayGames.result(localPlayer);
    }
}
