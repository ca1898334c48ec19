/*
 * Picks one of two platform code paths from the integer kind fixed at construction. createLayout
 * uses the old StaticLayout constructor for kind 0 and StaticLayout.Builder otherwise.
 * configureAudio uses the legacy stream-type call for kind 2 and AudioAttributes otherwise; either
 * way the player is routed to the music stream.
 */
package app.compat;

import app.anim.TextLayoutUtils;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

public final class AudioTextCompat {
    public final int kind;

    public AudioTextCompat(int kind) {
        this.kind = kind;
    }

    /**
     * The constructor path fixes extra line spacing at 0 and applies only spacingMult. The builder
     * path lays out the whole content, from 0 to its length, and passes spacing to
     * TextLayoutUtils.withLineSpacing.
     */
    public StaticLayout createLayout(CharSequence content, TextPaint paint, int width, Layout.Alignment alignment, float spacingMult, boolean includePad) {
        switch (this.kind) {
            case 0:
                return new StaticLayout(content, paint, width, alignment, spacingMult, 0.0f, includePad);
            default:
                StaticLayout.Builder builder = TextLayoutUtils.obtainLayoutBuilder(content, content.length(), paint, width).setAlignment(alignment);
                builder = TextLayoutUtils.withLineSpacing(builder, spacingMult);
                return builder.setIncludePad(includePad).build();
        }
    }

    public void configureAudio(MediaPlayer player) {
        switch (this.kind) {
            case 2:
                // Only kind 2 uses the older stream-type call; STREAM_MUSIC is set through
                // attributes otherwise.
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                return;
            default:
                player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
                return;
        }
    }
}
