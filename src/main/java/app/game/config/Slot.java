package app.game.config;

/**
 * One Play Games achievement as loaded from the server, keyed by its id.
 */
public final class Slot {
    // The Play Games achievement type; 1 is incremental.
    public int index;
    // Current steps of an incremental achievement, otherwise 1 when unlocked and 0 when not.
    public int count;
    // Time of the last update on the server.
    public long stamp;
}
