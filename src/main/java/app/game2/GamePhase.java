package app.game2;

import app.game.ContractPhase;
import app.game.AutoMoveHandler;
import app.game.DealHandler;
import app.game.GameSelectPhase;
import app.game.PlayCardPhase;
import app.game.PlayRoundTask;
import app.game.ResetPhase;
import app.game.ScoringPhase;
import app.game.WaitForViewTask;

import com.calnozo.kingsolo.R;

/**
 * The phases of a deal, each with the class that handles it
 * and the resource of its title.
 */
public enum GamePhase {
    /**
     * Declaration order is significant, because ordinals are saved as resume phases and run in
     * sequence by RoundEndTask; WAITREADY has no title, so its label is 0.
     */
    WAITREADY(WaitForViewTask.class, 0),
    NEWDEAL(ResetPhase.class, R.string.stgNewDeal),
    DEAL(DealHandler.class, R.string.stgDeal),
    PICKING(GameSelectPhase.class, R.string.stgPick),
    TRUMP(ContractPhase.class, R.string.stgTrump),
    KITTY(AutoMoveHandler.class, R.string.stgExch),
    DISCARD(PlayCardPhase.class, R.string.stgExch),
    PLAY(PlayRoundTask.class, R.string.stgPlay),
    ENDGAME(ScoringPhase.class, R.string.stgRslt);

    public static final int
            trumpOrdinal = TRUMP.ordinal(),
            /**
             * NEWDEAL's ordinal is where every deal after the first starts, skipping WAITREADY.
             */
            newDealOrdinal = NEWDEAL.ordinal();

    /**
     * Looks up an enumerated value by its ordinal index.
     *
     * @return the enumerated value for {@code ordinal}
     * or {@code null} if the index is out of range
     */
    public static GamePhase byIndex(int ordinal) {
        // values() returns a fresh copy on every call.
        final GamePhase[] items = GamePhase.values();
        return ordinal >= 0 && ordinal < items.length
                ? items[ordinal] : null;
    }

    public final Class screenClass;
    /**
     * Resource of the localized title of this phase.
     */
    public final int labelRes;

    GamePhase(Class screenClass, int labelRes) {
        this.screenClass = screenClass;
        this.labelRes = labelRes;
    }

} // end enum GamePhase
