/*
 * Maps each effect to its raw resource and keeps the ids SoundPlayer assigns: soundId from load
 * and streamId from the last play. Both start at 0, which means not loaded or not playing.
 */
package app.anim;

import com.calnozo.kingsolo.R;

public enum SoundEffect {
    Deal(R.raw.deal),
    Place(R.raw.place),
    Move(R.raw.move),
    Pick(R.raw.pick),
    Discard(R.raw.discard),
    Go(R.raw.go),
    Out(R.raw.out),
    Beep(R.raw.beep),
    Trump(R.raw.trump),
    Penalty(R.raw.penalty),
    Broken(R.raw.broken),
    King(R.raw.king),
    Oops(R.raw.oops),
    Wow(R.raw.wow),
    PenRest(R.raw.penrest),
    AwRest(R.raw.awrest);
    // fields
    public final int resId;
    public int soundId;
    public int streamId;
    // methods
    private SoundEffect(int rid) {
        resId = rid;
        soundId = 0;
        streamId = 0;
    }
}
