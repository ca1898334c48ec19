/*
 * Runs a game from its saved position to the end on the calling thread, then releases the table
 * and chooses what follows. run() pushes GameState through its phases deal by deal and round by
 * round until InterruptedException or completion. stop() sets the flags that the catch block and
 * the interrupted-game branch read. After play, the network client is notified and the renderer's
 * bitmaps are recycled. For a local game, achievements are scored and the save file deleted, or a
 * suspended game is saved. The resulting choice finishes the activity, posts a MiscTask to the UI
 * thread, or fills statistics and high-score extras into a StatsActivity intent passed to
 * save.showScores.
 */
package app.game2;

import ai.GameTables;
import app.anim.ReviewPrompt;
import app.compat.DeviceCompat;
import app.game.MiscTask;
import app.game.config.DeckConstants;
import app.game.log.VoiceClient;
import app.game.players.GameHand;
import app.game.settings.IndexedBoolPref;
import app.game.settings.TweakSet;
import app.game.toast.StyledToast;
import app.game.util.MenuUtils;
import app.game.view.TableRenderer;
import app.scoring.AchievManager;
import app.scoring.Achiev;
import app.scoring.Outcome;
import app.scoring.ScoreEntry;
import app.scoring.ScoreTable;
import app.scoring.StatKind;
import app.scoring.Statistics;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.hand.PlayerScore;
import com.calnozo.kingsolo.hand.PlayerType;
import com.calnozo.kingsolo.score.StatsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

/**
 * This code plays the remaining deals of the game, then cleans up some resources,
 * calculates & saves statistics and scores, and then starts the statistics activity.
 */
public final class RoundEndTask implements Runnable {

    /**
     * These choices are numbered from one; the final switch of run() converts them with
     * MenuUtils.toZeroBased before branching.
     */
    private static final int CHOICE_QUIT = 1, CHOICE_STATSRUB = 2, CHOICE_STATS = 3;

    /**
     * Scores a specific achievement.
     *
     * @return the larger of {@code val_old} and the new achievement value
     */
    public static int scoreAchievement(AchievManager n_mgr, int val_old, Achiev id_ach,
        ArrayList shw_nrml, ArrayList shw_high) {

        // The level returned by addProgress decides the list: 3 or more goes to shw_high, exactly
        // 2 to shw_nrml, and lower values to neither. For example, 2 lands in shw_nrml and 5 in
        // shw_high.
        final int newval = n_mgr.addProgress(1, id_ach);
        if (newval >= 3) { // highlighted achievement
            shw_high.add(id_ach);
        } else if (newval >= 2) { // achievement in progress
            shw_nrml.add(id_ach);
        }

        // The running maximum lets callers chain calls; run() saves achievements only if the final
        // maximum is above zero.
        return Math.max(val_old, newval);
    }

    public final GameActivity activity;
    public final GameState game;
    /**
     * Supplies the save file name and context, saveGame, showScores, and the AchievManager read
     * from cancelListener.
     */
    public final TouchKeyController save;
    /**
     * Its bitmaps and board buffers are recycled once play ends, whether or not it was
     * interrupted.
     */
    public final TableRenderer board;

    /**
     * Written only by stop(). stopped suppresses the interruption toast, and postponed makes an
     * interrupted local game call saveGame.
     */
    public boolean stopped = false, postponed = false;

    /**
     * Only stores references; nothing runs until run() is called.
     */
    public RoundEndTask(GameActivity act, GameState gs, TouchKeyController scheme, TableRenderer brd) {
        activity = act;
        game = gs;
        save = scheme;
        board = brd;
    }

    /**
     * Marks the task as stopped, so that an interruption is not reported,
     * and tells whether the interrupted game is to be kept.
     *
     * @param keep {@code true} if the game has been suspended and should be kept in storage,
     *             {@code false} if it has been cancelled and should be discarded or is finished.
     */
    public final synchronized void stop(boolean keep) {
        postponed = keep;
        stopped = true;
    }

    /**
     * Runs the actual code of this task on the calling thread.
     */
    @Override
    public final void run() {
        boolean interrupted = false;

        // play the remaining deals of all rounds
        try {
            final GamePhase current = game.phase;
            // A null phase resumes from ordinal 0, the first phase.
            int phase = current == null ? 0 : current.ordinal();
            // Negative saved indices are clamped, so a dealIndex of -1 resumes at deal 0.
            final int firstRound = Math.max(0, game.roundIndex);
            int firstDeal = Math.max(0, game.dealIndex);
            // The saved phase ordinal is already copied into phase, so resetting the state here
            // does not lose the resume point.
            game.setPhase(0);
            game.roundIndex = firstRound;
            final int rounds = game.isRemoteGame() ? DeckConstants.roundCount : DeckConstants.roundCount;
            // Each round plays seatCount deals, one per seat. Only the first round resumes at the
            // saved deal index; the later ones start at deal 0.
            while (game.roundIndex < rounds) {
                game.dealIndex = firstDeal;
                while (game.dealIndex < DeckConstants.seatCount) {
                    // The next dealer is worked out before the phases run and only committed after
                    // all of them finish, so an interruption mid-deal leaves the dealer
                    // (currentPlayer) unchanged for a resume.
                    game.nextDealSeat = game.nextPlayableIndex(game.currentPlayer, 1);
                    // Runs every phase from the resume ordinal up to PHASE_COUNT - 1. An interrupt
                    // here ends the whole loop, and roundIndex, dealIndex and currentPlayer keep
                    // their values for resuming.
                    for (; phase < GameState.PHASE_COUNT; phase++) {
                        game.setPhase(phase);
                    }
                    game.currentPlayer = game.nextDealSeat;
                    game.dealIndex++;
                    // Later deals start at NEWDEAL rather than ordinal 0. For example, a deal
                    // resumed at PLAY is followed by a deal that starts at NEWDEAL's ordinal.
                    phase = GamePhase.newDealOrdinal;
                }
                // Also resets phase when the inner loop did not run, for example when firstDeal
                // was already at seatCount.
                phase = GamePhase.newDealOrdinal;
                game.roundIndex++;
                firstDeal = 0;
            }
        } catch (final InterruptedException prob) {
            interrupted = true;
            // An interrupt after stop() is expected. Only an unrequested one shows the toast and
            // prints the trace.
            if (!stopped) {
                StyledToast.showException(activity, prob, R.string.msgOddIntrpt, 0);
                prob.printStackTrace();
            }
        }

        // notify the network client
        // about the impeding termination of the game
        if (interrupted) {
            final VoiceClient conn = game.config;
            if (conn != null) {
                // Only counter values 1 and 2 pick a message code. Other handled values leave sign
                // at -1, and nothing is sent.
                int sign;
                switch (game.counter) {
                    case 0:
                        sign = -1;
                        break;
                    case 1:
                        sign = 70;
                        break;
                    case 2:
                        sign = 73;
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        sign = -1;
                        break;
                    default:
                        throw new NullPointerException();
                }
                if (sign >= 0) {
                    // Message.obtain with a null handler creates a message whose what field holds
                    // sign.
                    conn.send(Message.obtain(null, sign));
                }
            }
        } else {
            final VoiceClient conn = game.config;
            if (conn != null) {
                // The action is sent before closed is set and the connection dropped, so the peer
                // is told that the game finished normally.
                conn.sendAction(105);
                conn.closed = true;
                conn.disconnect();
            }
        }

        // destroy board
        { final TableRenderer brd = board;
        // From here on the renderer's images are released, so the board must not be drawn again.
        brd.recycleBitmaps();

        brd.cardImages.recycle();
        final PCBoardView bview = brd.boardView;
        // Locked on the view so that drawing on another thread never sees recycled bitmaps;
        // frontIndex is reset and the array nulled inside the same block.
        synchronized (bview) {
            bview.frontIndex = -1;
            if (bview.buffers != null) {
                // Only the first two entries of buffers are recycled.
                for (int i = 0; i < 2; i++) {
                    bview.buffers[i].recycle();
                }
                // Nulling the array makes a second pass through this block skip the recycle loop.
                bview.buffers = null;
            }
        }
        }

        // Remote games keep this value and skip saving, achievements and statistics. They end by
        // finishing the activity.
        int continuation = CHOICE_QUIT;
        if (!game.isRemoteGame()) {
            // delete serialized game file
            if (!interrupted) {
                // A finished local game no longer needs its save file. The list-modified broadcast
                // goes out only if deletion succeeded.
                final TouchKeyController sv = save;
                final Context ctx = sv.activity;
                if (ctx.deleteFile(sv.fileName)) {
                    DeviceCompat.sendActionBroadcast(ctx, "com.calnozo.kingsolo.action.LIST_MODIFIED");
                }

                final TweakSet opts = game.host;
                // noScore skips the performance achievements below and later selects
                // CHOICE_STATSRUB instead of CHOICE_STATS.
                final boolean suppscore = opts.noScore.getBooleanValue();
                // show achievements
                if (!opts.faceUp.getBooleanValue()) { // Achievements are disabled if playing face-up
                    final AchievManager mgr = save.cancelListener;
                    final ArrayList shw_nrml = new ArrayList(10),
                        shw_high = new ArrayList(10);

                    // scoring changed achievements
                    int newscore = scoreAchievement(mgr, 0, Achiev.Enthus, shw_nrml, shw_high);

                    // inspect computer players' types
                    final GameState game = this.game;
                    { final GameHand[] players = game.players;
                    // Seat 0 is the human; only seats from 1 are inspected as opponents.
                    for (int i = 1; i < DeckConstants.seatCount; i++) {
                        // Only player types declared before REMOTE are treated as computer
                        // opponents.
                        if (players[i].playerType.compareTo(PlayerType.REMOTE) < 0) {
                            final Achiev ach = Achiev.UsedCompTypes;
                            // markBit is given this type's ordinal under UsedCompTypes and returns
                            // a level for Experim. Only a level of 3 or more is reported, and
                            // there is no normal-list entry for Experim.
                            final int marked = mgr.markBit(ach, players[i].playerType.ordinal(),
                                Achiev.Experim);
                            newscore = Math.max(newscore, marked);
                            if (marked >= 3) { // highlight achievements
                                shw_high.add(Achiev.Experim);
                            }
                        }
                    }
                    } // player nodes

                    // register network game
                    if (game.config != null) {
                        newscore = scoreAchievement(mgr, newscore, Achiev.Network, shw_nrml, shw_high);
                    }

                    if (!suppscore) { // score game achievements
                        // check achievements that require good performance
                        final GameHand[] players = game.players;
                        { final PlayerScore stats = players[0].score;
                        // The net score is awards minus penalties. Performance achievements need
                        // it to be above zero.
                        final int humscore = stats.getAwardTotal() - stats.getPenaltyTotal();
                        if (humscore > 0) {
                            boolean allSmart = true, notBeaten = true;
                            for (int i = 1; i < DeckConstants.seatCount; i++) {
                                // A tie with an opponent still counts as a win, because only a
                                // strictly higher opponent clears notBeaten.
                                if (humscore < players[i].score.getAwardTotal() - players[i].score.getPenaltyTotal()) {
                                    notBeaten = false;
                                }
                                // Triumph needs every opponent to be SMART; a single other type
                                // clears allSmart.
                                if (players[i].playerType != PlayerType.SMART) {
                                    allSmart = false;
                                }
                            }
                            if (allSmart) { // got it?
                                newscore = scoreAchievement(mgr, newscore, Achiev.Triumph,
                                        shw_nrml, shw_high);
                            }
                            if (notBeaten) { // got it?
                                newscore = scoreAchievement(mgr, newscore, Achiev.Expert,
                                        shw_nrml, shw_high);
                                // Champ also needs notBeaten and a network configuration, so it is
                                // never scored offline.
                                if (game.config != null) { // registered network game
                                    newscore = scoreAchievement(mgr, newscore, Achiev.Champ,
                                            shw_nrml, shw_high);
                                }
                            }
                        }
                        } // human player node
                    }

                    // check options modification
                    final IndexedBoolPref[] opties = game.host.entries;
                    // Explorer is scored at most once per game. The break stops at the first
                    // option whose value differs from its default.
                    for (int i = 0, len = opties.length; i < len; i++) {
                        if (!opties[i].value.equals(opties[i].defaultValue)) {
                            newscore = scoreAchievement(mgr, newscore, Achiev.Explorer,
                                    shw_nrml, shw_high);
                            break;
                        }
                    }

                    // save achievements
                    if (newscore > 0) {
                        // Nothing is announced unless the save succeeds and the
                        // achievement-message option is on.
                        if (mgr.save() && game.options.achvMsg.getBooleanValue()) {
                            CharSequence msg = null;
                            // Highlighted achievements take precedence. The normal list is used
                            // only when no achievement reached level 3.
                            if (!shw_high.isEmpty()) {
                                final StringBuilder buf = new StringBuilder();
                                msg = buf;
                                // Achiev is an enum, so sorting puts the titles in declaration
                                // order.
                                Collections.sort(shw_high);
                                final Resources rsrc = mgr.resources;
                                // The singular or plural header is chosen by count; for example,
                                // two achievements use msgNewAchieves.
                                buf.append(rsrc.getText(shw_high.size() == 1 ? R.string.msgNewAchieve : R.string.msgNewAchieves));
                                boolean first = true;
                                for (final Achiev ach : (ArrayList<Achiev>) shw_high) {
                                    if (first) {
                                        first = false;
                                    } else {
                                        buf.append(", ");
                                    }
                                    buf.append(rsrc.getText(ach.titleRes));
                                }
                            } else if (!shw_nrml.isEmpty()) {
                                Collections.sort(shw_nrml);
                                // Only the first normal achievement in enum order is announced.
                                final Achiev ach = (Achiev) shw_nrml.get(0);
                                final int msg_id;
                                switch (ach) {
                                    case Enthus:
                                        msg_id = R.string.msgEnthus;
                                        break;
                                    case Expert:
                                        msg_id = R.string.msgExpert;
                                        break;
                                    case Champ:
                                        msg_id = R.string.msgChampion;
                                        break;

                                    // Other achievements have no progress text, so msg stays null
                                    // and no toast appears.
                                    default:
                                        msg_id = 0;
                                }
                                if (msg_id > 0) {
                                    msg = mgr.formatProgress(msg_id, ach);
                                }
                            }
                            if (msg != null) {
                                StyledToast.showText(activity, msg, Toast.LENGTH_LONG);
                            }
                        }
                    }
                } // end achievements

                new ReviewPrompt(activity, game.options).maybeShowReview();
                // A completed local game goes on to statistics. The choice is the rubber-less
                // variant when scoring is suppressed.
                continuation = suppscore ? CHOICE_STATSRUB : CHOICE_STATS;
            } else { // postponed?
                // Every interrupted local game ends in CHOICE_QUIT. A suspended game is saved; a
                // finished one has its file deleted with a toast; otherwise only a postpone notice
                // is shown.
                if (postponed) {
                    save.saveGame();
                } else if (game.finished) {
                    final TouchKeyController sv = save;
                    final Context ctx = sv.activity;
                    if (ctx.deleteFile(sv.fileName)) {
                        DeviceCompat.sendActionBroadcast(ctx, "com.calnozo.kingsolo.action.LIST_MODIFIED");
                        StyledToast.showFromRes(activity, R.string.msgGameDeleted);
                    }
                } else {
                    StyledToast.showFromRes(activity, R.string.msgPostpone);
                }
                continuation = CHOICE_QUIT;
            }
        }
        switch (MenuUtils.toZeroBased(continuation)) {
            case 0:
                // The flag is cleared before finish() so the application no longer reports a game
                // in progress.
                activity.app.hasInsideGame = false;
                activity.finish();
                break;
            case 1:
                // runOnUiThread runs the task on the UI thread, whichever thread is executing
                // run().
                activity.runOnUiThread(new MiscTask(17, this));
                break;
            default:
                Intent intent = new Intent(activity, StatsActivity.class).putExtras(activity.getIntent());
                // Face-up games record no statistics and report an IGNORED outcome.
                if (game.host.faceUp.getBooleanValue()) {
                    intent.putExtra("com.calnozo.kingsolo.RubberOutcome", Outcome.IGNORED);
                } else {
                    // score statistics
                    final GameActivity act = activity;
                    final GameState game = this.game;
                    final Statistics stats = new Statistics();
                    stats.load(act);
                    final Bundle extras = new Bundle();
                    final VoiceClient conn = game.config;
                    // In a network game the local seat index is recorded with the high score;
                    // otherwise it is 0.
                    final int pos = conn == null ? 0 : conn.seatIndex;
                    final GameHand[] players = game.players;

                    stats.add(StatKind.Games, 1);
                    final PlayerScore humanScore = players[0].score;
                    final int award = humanScore.getAwardTotal();
                    final int penalty = humanScore.getPenaltyTotal();
                    stats.add(StatKind.Award, award);
                    stats.add(StatKind.Penalty, penalty);
                    final int plres = award - penalty;
                    // The raw net result is stored under 'L' directly rather than being
                    // accumulated with add.
                    stats.stats.put('L', plres);
                    Outcome rubber = Outcome.LOSER;
                    extras.putInt("com.calnozo.kingsolo.LastScore", plres);

                    // Example: opponents with skills 2, 3 and 4 give weak = 9, and SkillValue is
                    // 9. If no opponent scored strictly higher, rank stays BEST and the statistic
                    // receives 18. One higher opponent gives WINNER and 9.
                    if (plres > 0) { // player got the prize
                        Outcome rank = Outcome.BEST;
                        int weak = 0;
                        for (int i = 1; i < DeckConstants.seatCount; i++) {
                            final GameHand node = players[i];
                            weak += node.getPlayerType().getSkillValue();
                            if (plres < node.score.getAwardTotal() - node.score.getPenaltyTotal()) {
                                // but not the best player?
                                rank = Outcome.WINNER;
                            }
                        }
                        extras.putInt("com.calnozo.kingsolo.SkillValue", weak);
                        if (rank == Outcome.BEST) {
                            // The doubling applies only to the statistic; the extra written just
                            // above keeps the undoubled sum.
                            weak <<= 1;
                        }
                        stats.add(StatKind.SkillValue, weak);
                        rubber = rank;
                    }
                    // A net result of zero or less leaves the outcome at LOSER.
                    extras.putSerializable("com.calnozo.kingsolo.RubberOutcome", rubber);
                    // If saving the statistics fails, the outcome is overwritten with ERROR and no
                    // high score is entered.
                    if (!stats.save(act)) {
                        extras.putSerializable("com.calnozo.kingsolo.RubberOutcome", Outcome.ERROR);
                    } else {
                        // player scored points? enter these in high-scores
                        final int score = extras.getInt("com.calnozo.kingsolo.LastScore");
                        if (score > 0) {
                            final GameHand[] orgplrs = game.players;

                            // Copies playersPerDeal scores, a count separate from the seatCount
                            // used in the loops above.
                            final PlayerScore[] plrs = new PlayerScore[DeckConstants.playersPerDeal];
                            for (int i = 0; i < DeckConstants.playersPerDeal; i++) {
                                plrs[i] = orgplrs[i].score;
                            }

                            final int skill = extras.getInt("com.calnozo.kingsolo.SkillValue");
                            // The table is opened with the undoubled skill sum read back from the
                            // extras.
                            final ScoreTable tab = new ScoreTable(act, skill);

                            final ScoreEntry entry = new ScoreEntry();
                            // fill entry
                            entry.values.put("HI", (short) pos);
                            entry.values.put("SC", plrs);
                            entry.values.put("BL", score);
                            // The keys for the start and end times come from
                            // GameTables.abbreviation.
                            entry.values.put(GameTables.abbreviation(3), game.startTime);
                            entry.values.put(GameTables.abbreviation(4), System.currentTimeMillis());
                            entry.values.put("TT", game.name);
                            entry.values.put("TW", game.host.describe(act.resources));
                            // entry completed

                            final ArrayList<ScoreEntry> list = tab.entries;
                            int pidx = -1;
                            // The table keeps five entries. A new entry gets in only if there is
                            // room or it beats the fifth, which is then removed.
                            if (list.size() < 5 || entry.compareWith(list.get(4)) > 0) {
                                if (list.size() >= 5) {
                                    list.remove(4);
                                }

                                pidx = 0;
                                final ListIterator<ScoreEntry> iter = list.listIterator();
                                for (; iter.hasNext(); pidx++) {
                                    final ScoreEntry other = iter.next();
                                    // The entry is placed before the first one it equals or beats,
                                    // so ties rank above older entries. Example: scores 50, 40, 30
                                    // and a new 40 give pidx 1, inserted at index 1. If nothing
                                    // matches, the entry is appended and pidx equals the old size.
                                    if (entry.compareWith(other) >= 0) {
                                        // Stepping back makes iter.add insert in front of the
                                        // entry just compared instead of after it.
                                        iter.previous();
                                        break;
                                    }
                                }
                                iter.add(entry);
                            }

                            // A place is reported only if the entry got in and the table saved.
                            // Place 0 is TOP; any other place is HIGH.
                            if (pidx >= 0 && tab.save()) {
                                // high-score achieved
                                extras.putInt("com.calnozo.kingsolo.ScorePlace", pidx);
                                extras.putSerializable("com.calnozo.kingsolo.RubberOutcome",
                                        pidx == 0 ? Outcome.TOP : Outcome.HIGH);
                            }
                        }
                    } // stats saved?

                    intent.putExtras(extras);
                }
                // The statistics intent, with all extras, is handed to showScores wrapped in
                // StartIntentOnResult.
                save.showScores(new StartIntentOnResult(this, intent));
                break;
        }
    }

} // end class RoundEndTask
