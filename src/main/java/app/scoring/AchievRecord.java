package app.scoring;

/**  
 * Meta-information related to an achievement.
 */
public final class AchievRecord {

    /** Stored flag, initially true. */
    public boolean unlocked = true;
    /** Set once progress advances while still below the goal. */
    public boolean notified = false;
    /** Current value of progress counter. */
    public int progress = 0;
    /** Time of the last progress change, in ms since Epoch. */
    public long updateTime = 0;
    /** Time of unlock, in ms since Epoch. */
    public long unlockTime = 0;

}
