package app.scoring;

import com.calnozo.kingsolo.R;

/** 
 * Outcome of a game, with its message, color and sound.
 */
public enum Outcome {
    /**
     * hasSound is true exactly when soundRes is non-zero in these constants.
     */
    LOSER(R.string.otcmLoser, R.color.pickPenlty, R.raw.lost, true),
    WINNER(R.string.otcmWin,  R.color.pickAward,  R.raw.won,  true),
    BEST(R.string.otcmBest,   R.color.pickAward,  R.raw.best, true),
    HIGH(R.string.otcmHigh,   R.color.pickAward,  R.raw.high, true),
    TOP(R.string.otcmTop,     R.color.pickAward,  R.raw.top,  true),
    IGNORED(R.string.otcmIgn, R.color.pickPrompt, 0, false),
    /**
     * A message resource of -1 marks an invalid value with no color or sound; it must never be
     * looked up as a resource.
     */
    ERROR(-1, 0, 0, false);

    /** Resource for the message of this outcome. */
    public final int messageRes;
    /** Resource for the displayed message color. */
    public final int colorRes;
    /** Sound resource, or 0 for none. */
    public final int soundRes;
    /** Whether this outcome comes with a sound. */
    public final boolean hasSound;


    Outcome(int messageRes, int colorRes, int soundRes, boolean hasSound) {
        this.messageRes = messageRes;
        this.colorRes   = colorRes;
        this.soundRes   = soundRes;
        this.hasSound   = hasSound;
    }
}
