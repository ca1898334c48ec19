/*
 * Starts the controller's current player once it is prepared, unless the controller is paused. A
 * player that was replaced before preparing finished is released instead.
 */
package app.anim;

import android.media.MediaPlayer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {

    public final MusicController controller;

    public PreparedListener(MusicController controller) {
        this.controller = controller;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        if (mp == controller.player) {
            controller.started = true;
            if (!controller.paused) {
                controller.player.start();
            }
        } else {
            mp.release();
        }
    }
}
