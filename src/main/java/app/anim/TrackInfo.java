package app.anim;

/**
 * Plain holder for a track's label and media row id, with no checks on either field.
 */
public final class TrackInfo {
    public String label;
    public long mediaId;
    public TrackInfo() { }
}
