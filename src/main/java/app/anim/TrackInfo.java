package app.anim;

/**
 * Plain holder for a track's label and length, with no checks on either field.
 */
public final class TrackInfo {
    public String label;
    public long length;
    public TrackInfo() { }
}
