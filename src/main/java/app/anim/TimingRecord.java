package app.anim;

/**
 * Plain holder of millisecond timestamps and durations; it has no logic.
 */
public final class TimingRecord
{
    public long startTime;
    public long elapsedTime;
    public long endTime;
    public long totalTime;
    public long lastTime;
}
