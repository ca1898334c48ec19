package app.anim;

/**
 * Plain holder of one period's leaderboard result: the top score and its time, and the player's
 * own score, its time and rank; it has no logic.
 */
public final class PeriodResult
{
    /**
     * Every field starts at 0 and stays 0 until the caller fills it.
     */
    public long topScore;
    public long topScoreTime;
    public long ownScore;
    public long ownRank;
    public long ownScoreTime;
}
