package app.game;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import ai.GameTables;
import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game.log.VoiceClient;
import app.game.players.CardZone;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.settings.Settings;
import app.game.toast.StyledToast;
import app.game2.GameState;
import app.game2.TouchKeyController;
import app.scoring.Achiev;
import app.scoring.AchievManager;
import app.game.util.MenuUtils;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerScore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

/**
 * Scores the finished game and shows the board with the results.
 *
 * <p>Players whose credit or debit became secured are announced, and the achievements of the
 * first player are updated unless the game is remote.</p>
 *
 * @see ScoreToast
 */
public final class ScoringPhase extends BaseGameTask implements View.OnTouchListener, View.OnKeyListener {
	/** The gesture detector for table touches. */
	public GestureDetector gestures = null;
	/** Whether the suit summary and the trick labels are shown. */
	public final boolean showAwards;
	/** Whether the scores are kept. */
	public final boolean scoreRounds;

	/** Whether achievement messages are shown. */
	public boolean hintsOn;
	/** The pause before the next task. */
	public int scoreDelay;
	/** The strict rules flag; it rules out some achievements. */
	public final boolean rulesStrict;

	/** The seats whose credit or debit became secured in this game. */
	public boolean[] scoredSeats;
	/** The toast shown by {@link ScoreToast}, if any. */
	public StyledToast toast = null;

	/**
	 * Creates a new scoring task.
	 *
	 * @param game The game context.
	 */
	public ScoringPhase(GameState game) {
		super(game);
		TouchGestureListener touchListener = new TouchGestureListener(1, this);
		gestures = CompatHelper.createGestureDetector(activity, touchListener);
		this.showAwards = game.host.activeCards.getBooleanValue();
		this.scoreRounds = (!game.host.noScore.getBooleanValue());
		this.rulesStrict = game.host.faceUp.getBooleanValue();
	}

	/**
	 * Sets the pause before the next task and whether achievement messages are shown.
	 */
	@Override
	public final void applySettings(Settings app) {
		// Games with a logger wait 5000 ms before the next task instead of 7500 ms.
		int hand = (this.logger == null ? 7500 : 5000);
		int pauseIndex = app.pauseGame.getIntValue();
		int[] pauses = MenuUtils.copyIds(3);
		float factor = GameTables.speedFactor(pauseIndex >= 0 && pauseIndex < pauses.length ? pauses[pauseIndex] : 0);
		this.scoreDelay = CompatHelper.scaleRound(hand, factor);
		this.hintsOn = app.achvMsg.getBooleanValue();
	}

	/**
	 * Scores the game, shows the board and pauses before the next task.
	 */
	@Override
	public final void execute() {

		toast = null;
		this.prepareTask();

		GameState game = this.game;
		Contract rule = game.pendingEvent;

		GameHand[] players = game.players;

		// A restored game only redraws the board; scoring and achievements ran before the save.
		if (game.loaded) {
			table.updateSeatInfo(rule);
			table.showSeatInfo = true;
			this.table.drawScoreGauge();
			if (this.showAwards) {
				this.table.drawSuitSummary();
				this.table.drawTrickLabels();
				this.table.showSuitLabels = true;
			}
			else {
				this.table.drawTrickGrid(-1);
			}
			table.showBoard = true;
		}
		else {
			int playerIndex = 0;
			CardZone scoreboard = game.scoreboard;
			// Indexed by step in seat order, not by player index, so the announcement loop must
			// walk seats in the same order.
			this.scoredSeats = new boolean[DeckConstants.playersPerDeal];
			Arrays.fill(this.scoredSeats, false);
			// The limits above or below which a score is secured.
			int debit = 0;
			int credit = 0;
			for (int step = 0; step < DeckConstants.playersPerDeal; step++) {
				GameHand player = players[playerIndex];
				PlayerScore gameScore = player.score;

				// Put the player's cards back into the piles.
				player.clearPiles();
				for (Object card : player.cardIds) {
					player.addCard((PlayingCard) card);
				}

				if (playerIndex == game.leader) {
					gameScore.recordPlayedGame(game, rule.gameType);
				}
				if (this.scoreRounds) {
					gameScore.addScore(game, rule);
					// The limits add up over every player: 40 per unplayed base game to the credit
					// limit, and minus 120 per other unplayed game to the debit limit.
					for (Object gameType : gameScore.getUnplayedGames()) {
						if (((GameType) gameType).isBaseGame()) {
							credit += 40;
						}
						else {
							debit -= 120;
						}
					}
				}
				playerIndex = game.nextPlayableIndex(playerIndex, 1);
			}
			playerIndex = 0;
			for (int step = 0; step < DeckConstants.playersPerDeal; step++) {
				GameHand player = players[playerIndex];
				player.setActive(true);
				if (this.scoreRounds) {
					PlayerScore gameScore = player.score;
					// A prognosis once set is kept, so a seat is announced only in the game where
					// it became secured.
					if (gameScore.prognosis == PlayerScore.Prognosis.UNDEFINED) {
						int units = gameScore.getAwardTotal();
						units -= gameScore.getPenaltyTotal();
						// A total above the credit limit secures credit; a total at or below the
						// debit limit secures debit.
						if (units > credit) {
							gameScore.prognosis = PlayerScore.Prognosis.CREDIT;
							this.scoredSeats[step] = true;
						}
						else if (units <= debit) {
							gameScore.prognosis = PlayerScore.Prognosis.DEBIT;
							this.scoredSeats[step] = true;
						}
					}
				}
				playerIndex = game.nextPlayableIndex(playerIndex, 1);
			}
			scoreboard.setActive(true);

			game.finished = true;
			if (!this.eventBus.state.isRemoteGame()) {
				// Check the achievements of the first player.
				AchievManager eventBus = this.eventBus.cancelListener;

				Achiev achievement = null;
				int createdCount = 1;

				// Seat 0 is the first player; bossMode means that player led this game.
				boolean bossMode = (game.leader == 0);
				int units = players[0].score.getUnits();
				int points = rule.points;
				GameType gameType = rule.gameType;
				boolean noTrump = rule.isNoTrump();
				if (noTrump) {
					if (units == 0) {
						if (!this.rulesStrict && (gameType != GameType.NOKING)) {
							achievement = Achiev.Prefect;
							if (gameType == GameType.NOTRICKS) {
								// A perfect score in NOTRICKS counts twice toward the achievement.
								createdCount = 2;
							}
						}
					}
					else if ((gameType == GameType.NOTRICKS) &&
						(units >= points -1)) {
						achievement = Achiev.Trickst;
					}
					else if (units >= points) {
						int ordinal = gameType.ordinal();
						if (ordinal == 1) {
							achievement = Achiev.HeartT;
						}
						else if (ordinal != 7) {
							if ((ordinal == 4 || ordinal == 5) && bossMode) {
								achievement = Achiev.Seducer;
							}
						}
						else if (bossMode && game.reversed) {
							achievement = Achiev.Royal;
						}
					}
				}
				else {
					if (!this.rulesStrict) {
						if (units == points) {
							achievement = Achiev.Magic;
						}
						else if (!bossMode) {
							if (units > players[game.leader].score.getUnits()) {
								achievement = Achiev.Chall;
							}
						}
					}
					// This test runs after the others, so Generous replaces Magic or Chall when it
					// applies.
					if (bossMode && (units < (points >> 1))) {
						achievement = Achiev.Generous;
					}
				}
				if (achievement != null) {
					int count = eventBus.addProgress(createdCount, achievement);
					// Messages show only if progress was made and saving it succeeded.
					if ((count > 0) && eventBus.save()) {
						if (this.hintsOn) {
							// From a count of 3 the unlock is shown; a count of 2 is shown only
							// for Prefect.
							if (count >= 3) {
								if (achievement.textRes > 0) {
									PanelBuilder panel = new PanelBuilder(this.eventBus, achievement, 1);
									this.eventBus.activity.runOnUiThread(panel);
								}
								else {
									StyledToast.showText(this.activity, eventBus.buildUnlockMessage(achievement), 1);
								}
							}
							else if ((achievement == Achiev.Prefect) &&
								(count >= 2)) {
								int messageId = (createdCount >= 2 ? R.string.msgPerfNT : R.string.msgPerfect);
								String message = eventBus.formatProgress(messageId, Achiev.Prefect);
								StyledToast.showText(this.activity, message, 0);
							}
						}
					}
				}
			}
		}
		// Send the closing action once both counters reached their last value.
		VoiceClient logger = this.logger;
		if (logger != null) {
			// The closing action is sent only once both the start and last seat counters reached
			// their final values.
			if ((game.roundIndex >= DeckConstants.roundCount -1) &&
				(game.dealIndex >= DeckConstants.seatCount -1)) {
				logger.sendAction(105);
				logger.closed = true;
			}
		}
		table.showSuitLabels = false;
		table.drawScoreBitmaps();
		table.viewMode = 2;
		table.invalidateBoard();
		// Announce the secured credits and debits.
		if (this.scoreRounds) {
			// Secured scores are announced only while the session continues, not after the last
			// game.
			if ((game.roundIndex < DeckConstants.roundCount -1) ||
				(game.dealIndex < DeckConstants.playersPerDeal -1)) {
				int playerIndex = 0;
				for (int step = 0; step < DeckConstants.playersPerDeal; step++) {
					if (this.scoredSeats[step]) {
						GameHand scorekeeper = players[playerIndex];
						this.activity.runOnUiThread(new ScoreToast(this, scorekeeper));
					}
					playerIndex = game.nextPlayableIndex(playerIndex, 1);
				}
			}
		}
		this.eventBus.scheduleDelayedMessage(this.scoreDelay);
		if (this.toast != null) {
			this.activity.runOnUiThread(new MiscTask(1, this));
		}
		this.releaseListeners();
	}

	/**
	 * Restores the secured seats.
	 */
	@Override
	public final void restoreState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Two shorts are read and dropped so the layout matches saveState.
		in.readShort();
		in.readShort();
		this.scoredSeats = (boolean[]) in.readObject();
	}

	@Override
	public final void saveState(ObjectOutputStream out) throws IOException {
		// Two placeholder shorts keep the stream layout that restoreState expects.
		out.writeShort(0);
		out.writeShort(0);
		out.writeObject(scoredSeats);
	}

	/**
	 * Releases the pause on a special key.
	 */
	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_UP) && TouchKeyController.isSpecialKey(keyCode)) {
			if (isCooldownElapsed(event.getEventTime())) {
				synchronized (this) {
					this.eventBus.pauseMessages();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Passes table touches to the gesture detector.
	 */
	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		GestureDetector gestures = this.gestures;
		if (gestures == null) {
			return false;
		}
		return gestures.onTouchEvent(event);
	}


}
