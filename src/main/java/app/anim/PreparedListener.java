package app.anim;

import android.media.MediaPlayer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final MusicController player;

    public PreparedListener(MusicController p) {
        player = p;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced release that stale player instead.
        if (mp == player.player) {
            player.started = true;
            // A pause requested during preparation is respected; only started is recorded.
            if (!player.paused) {
                player.player.start();
            }
        } else {
            mp.release();
        }
    }
}
