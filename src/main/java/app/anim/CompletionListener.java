/*
 * Advances the MusicController to its next track, but only when the player that finished is still
 * the controller's current one.
 */
package app.anim;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {

    public final MusicController controller;

    public CompletionListener(MusicController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        if (mp == controller.player) {
            controller.next();
        }
    }
}
