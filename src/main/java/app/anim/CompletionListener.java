package app.anim;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {

    public final MusicController player;

    public CompletionListener(MusicController p) {
        player = p;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // Completions from players other than the current one are ignored.
        if (mp == player.player) {
            player.next();
        }
    }
}
