package app.game;

import ai.GameTables;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import app.anim.SoundEffect;
import app.solvirio.HumanTable;
import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game.log.RemotePlayer;
import app.game.log.VoiceClient;
import app.game.players.CardPile;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.HeartsLeadContract;
import app.game.rules.RankSetContract;
import app.game.rules.SuitContract;
import app.game.settings.Settings;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;
import app.game2.GameListener;
import app.game2.GameState;
import app.game2.TouchKeyController;
import app.game.util.MenuUtils;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.RankList;

import java.util.ArrayList;

/**
 * Lets the leading player discard cards onto the scoreboard pile until the remainder is reached.
 * <p>A human player is asked to confirm the discard of a trump card and, depending on the
 * confirmation mode, of a lead-rank card.</p>
 */
public final class PlayCardPhase extends BaseGameTask implements GameListener, View.OnKeyListener {
	/** The rank whose discard asks for a confirmation. */
	public int leadRank;
	/** The trump suit of a suit contract, or -1. */
	public int forbiddenRank;
	/** The resource id of the prompt shown when a lead-rank card is discarded. */
	public int messageId;
	/** The discard confirmation mode. */
	public int ruleMode;
	/** Set when the discarding player is a remote player. */
	public boolean humanTurn;

	/** The discard animation mode. */
	public int animMode;
	/** Whether the discarded card is selected on the table before it is moved. */
	public final boolean quickPlay;
	/** The pause after each discarded card. */
	public int discardDelay;
	/** The pause after a card was selected on the table. */
	public int pauseDelay;
	/** The pause at the end of the discard phase. */
	public int endDelay;

	/** Table click listener. */
	public final ClickDispatcher clickListener = new ClickDispatcher(0, this);

	/**
	 * Creates the discard task.
	 *
	 * @param game The game context.
	 */
	public PlayCardPhase(GameState game) {
		super(game);
		this.quickPlay = game.host.faceUp.getBooleanValue() || game.host.cardPos.getBooleanValue();
	}

	@Override
	public final void applySettings(Settings app) {
		int animIndex = app.animPlay.getIntValue();
		int[] animModes = MenuUtils.copyIds(4);
		// An index outside the table falls back to mode 0, so a stored setting beyond the list
		// cannot throw here.
		this.animMode = animIndex >= 0 && animIndex < animModes.length ? animModes[animIndex] : 0;
		// Unlike the animation and pause indices, this index is not range checked before the
		// lookup.
		this.ruleMode = MenuUtils.copyIds(4)[app.discardConfirm.getIntValue()];
		int pauseIndex = app.pauseGame.getIntValue();
		int[] pauses = MenuUtils.copyIds(3);
		float factor = GameTables.speedFactor(pauseIndex >= 0 && pauseIndex < pauses.length ? pauses[pauseIndex] : 0);
		// All three pauses scale with the same factor, so they keep their 70:500:1250 proportion
		// at any speed.
		this.discardDelay = CompatHelper.scaleRound(70, factor);
		this.endDelay = CompatHelper.scaleRound(1250, factor);
		this.pauseDelay = CompatHelper.scaleRound(500, factor);
	}

	@Override
	public final void execute() {
		GameState game = this.game;
		Contract rule = game.pendingEvent;
		CardPile scoreboard = game.scoreboard;

		int offsetDiscard = 0;
		// A restored game resumes with the cards already on the scoreboard counted as discarded.
		if (game.loaded) {
			this.table.updateSeatInfo(rule);
			this.table.showSeatInfo = true;
			this.table.viewMode = 3;
			offsetDiscard = scoreboard.cards.size();
			game.players[0].setActive(true);
			// All cards were already discarded.
			if (offsetDiscard >= DeckConstants.remainderCards) {
				return;
			}
		}
		this.prepareTask();

		int msgId = R.string.prptDcdSevn;
		int leadRank = 0;
		int forbiddenRank = -1;
		if (rule instanceof SuitContract) {
			SuitContract ruleL = (SuitContract) rule;
			// Only a non-misère suit contract confirms lead-rank discards; otherwise leadRank
			// stays 0.
			if (!ruleL.misere) {
				leadRank = 7;
				msgId = R.string.prptDcdAce;
			}
			// The suit is stored in forbiddenRank and compared with card suits, not ranks.
			forbiddenRank = ruleL.suit;
		}
		this.leadRank = leadRank;
		this.messageId = msgId;
		this.forbiddenRank = forbiddenRank;

		int leader = game.leader;
		GameHand player = game.players[leader];
		this.humanTurn = (player instanceof RemotePlayer);
		boolean ai = player.isActive();
		VoiceClient logger = this.logger;
		// Discards of remote players are not logged again.
		boolean recording = ((logger != null) && !this.humanTurn);

		if (this.humanTurn) {
			String leaderName = player.score.name;
			activity.runOnUiThread(new DeferredUiAction(this, R.dimen.remDiscardTop, R.string.msgRemDiscard, leaderName));
		}

		boolean manual = (player instanceof HumanTable);
		// The suit pile size matters only for these contracts.
		boolean showHint = (rule instanceof HeartsLeadContract || rule instanceof RankSetContract);
		GameHand playerL = (showHint ? player : null);

		if (manual) {
			int promptPos = (offsetDiscard == 0 ? R.string.discard1 : R.string.discard2);
			activity.runOnUiThread(new InfoViewUpdater(this, promptPos, true, rule));
		}

		player.changed = true;
		this.table.invalidateBoard();
		while (offsetDiscard < DeckConstants.remainderCards) {
			this.table.highlightPlayable = true;
			player.changed = true;
			this.table.invalidateBoard();
			// Wait until the player hands over a card.
			while (true) {
				// The number of cards still to discard, passed to the player when asking for a
				// card.
				int size = (DeckConstants.remainderCards - offsetDiscard);
				final int currentIndex = player.getCapacity(size);
				// A negative index or a missing card keeps polling the player without a wait.
				PlayingCard card = (currentIndex < 0 ? null : player.cardAt(currentIndex, player.reversed));
				if (card == null) {
					continue;
				}
				if (manual) {
					// Trumps and, depending on the mode, lead-rank cards need a confirmation.
					boolean discardGranted = true;
					// Mode 1 never asks for a confirmation.
					if (this.ruleMode != 1) {
						int rId = 0;
						if (card.getSuitIndex() == forbiddenRank) {
							rId = R.string.prptDcdTrmp;
						}
						else if (MenuUtils.subtractChecked(this.ruleMode, 2) > 0) {
							if (card.getRankIndex() == this.leadRank) {
								// In mode 3 the last card of its suit needs no confirmation.
								int holdCount = ((this.ruleMode == 3 && playerL != null) ? playerL.getSuitPile(card.getSuit()).size() : 2);
								rId = (holdCount <= 1 ? rId : this.messageId);
							}
						}
						if (rId != 0) {
							// The queue is suspended before the dialog is posted and pumped here
							// until the dialog resumes it, so the answer is ready when the loop
							// exits.
							this.eventBus.messageQueue.setSuspended(true);
							activity.stateSaved = false;
							activity.runOnUiThread(new UiTask(this, rId, 0));
							TouchKeyController eventBus = this.eventBus;
							while (eventBus.messageQueue.isSuspended()) {
								eventBus.messageQueue.runLoop();
							}
							discardGranted = activity.stateSaved;
							if (!discardGranted) {
								// Wait for another card.
								continue;
							}
						}
					}

					if (discardGranted) {
						activity.runOnUiThread(new MiscTask(0, this));
					}
				}
				boolean speedUp = (ai || this.quickPlay);
				if (speedUp) {
					// Select the discarded card on the table.
					if (currentIndex != player.selectedIndex) {
						player.selectedIndex = currentIndex;
						player.changed = true;
					}
					// A manual player has just picked the card, so only automatic discards pause
					// to show the selection.
					if (!manual) {
						// Display the selection and pause.
						this.table.invalidateBoard();
						this.eventBus.scheduleDelayedMessage(this.pauseDelay);
					}
				}
				boolean pending = false;
				if (recording) {
					logger.sendCommand(36, leader, card.getIndex());
				}
				else if (this.humanTurn) {
					pending = ((RemotePlayer) player).hasPending();
				}

				this.table.highlightPlayable = false;
				player.changed = true;
				this.table.invalidateBoard();
				this.eventBus.suspend();

				// A pending remote card is placed without sound, animation or pause.
				if (!pending) {
					this.helper.play(SoundEffect.Discard);
				}
				if (animMode != 4 && (!pending)) {
					// Animate the card from the player's pile to the scoreboard; the face shows only for open hands.
					PlayingCard faceValue = (ai ? card : null);
					int focusIndex;
					if (!speedUp) {
						// Start from the middle of the hand.
						int count = 0;
						for (RankList pile : player.suitPiles) {
							count += (pile.size());
						}
						// For example, 10 cards in the piles start the animation at index 5.
						focusIndex = count >>> 1;
					}
					else {
						focusIndex = currentIndex;
					}
					player.focusIndex = focusIndex;
					player.changed = true;
					TableRenderer table = this.table;
					int type = this.animMode;
					PileLayout pileLayout = scoreboard.state;

					Bitmap cardBitmap = (faceValue == null ? table.cardBack : table.cardImages.getCard(faceValue));
					if (cardBitmap != null) {
						ArrayList<PlayingCard> pile = player.getCards();
						int handSize = pile.size();
						// A negative focus falls back to the middle of the hand, 5 for 10 cards.
						int targetIndex = ((focusIndex < 0) ? (handSize >> 1) : focusIndex);

						PileLayout layout = player.state;
						int count = pile.size();
						PointF pileInfo = layout.computePosition(count, PileLayout.countRuns((count + -1), pile));
						int focusBlock = PileLayout.countRuns(targetIndex, pile);
						float x = (targetIndex * pileInfo.y + pileInfo.x);
						// Each run after the first adds the pile overlap.
						x += ((focusBlock + -1) * layout.overlap);
						// The selected card is drawn raised, so its y offset is 0.
						float y = ((targetIndex == player.selectedIndex ? 0F : table.cardOverlap));
						// The card rectangle in pile coordinates, mapped onto the table.
						RectF source = new RectF(x, y, (x + table.cardBitmapWidth), (y + table.cardBitmapHeight));
						layout.matrix.mapRect(source);
						float dx = (source.centerX());
						float dy = (source.centerY());
						int width = table.cardBitmapWidth;
						float sx = pileLayout.startX;
						float sy = pileLayout.startY;
						float angle = pileLayout.angle;
						table.animateMove(3, type, cardBitmap, null, width, dx, dy, sx, sy, layout.angle, angle);
					}
					// The focus is cleared so the pile draws normally after the move.
					player.focusIndex = -1;
					player.changed = true;
				}
				// The card leaves the hand before it is added to the scoreboard, so it is never
				// shown in both places.
				player.removeAt(currentIndex);
				this.table.invalidateBoard();
				if (!pending) {
					this.eventBus.scheduleDelayedMessage(this.discardDelay);
				}
				scoreboard.addCard(card);
				offsetDiscard++;

				game.finished = true;
				this.eventBus.resume();
				// After the first card the prompt changes to the one for the remaining discards.
				if (offsetDiscard == 1 && manual) {
					activity.runOnUiThread(new InfoViewUpdater(this, R.string.discard2, true, rule));
				}
				break;
			}
		}
		activity.runOnUiThread(new InfoViewUpdater(this, R.string.strtGame, false, rule));
		this.eventBus.scheduleDelayedMessage(this.endDelay);
		activity.runOnUiThread(new MiscTask(3, this));
		releaseListeners();
	}

	/**
	 * Redraws the table and, unless a remote player discards, rebuilds the panel of the root view.
	 */
	public final synchronized void refreshView() {
		this.table.invalidateBoard();
		// A remote player's discard does not rebuild the local panel.
		if (this.humanTurn) {
			return;
		}
		ViewGroup boardView = (ViewGroup) activity.findExtraView();
		if (boardView == null) {
			return;
		}
		activity.runOnUiThread(new PanelBuilder(this, boardView, 0));
	}

	/**
	 * Shows or hides the info view; the root view sits at the top when shown and centred otherwise.
	 */
	public final void setInfoVisible(boolean on) {
		ViewGroup frame = (ViewGroup) activity.findExtraView();
		int flag = on ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL) : Gravity.CENTER;
		if (on) {
			frame.findViewById(R.id.info).setVisibility(View.VISIBLE);
		}
		else {
			frame.findViewById(R.id.info).setVisibility(View.GONE);
		}
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) frame.getLayoutParams();
		layout.gravity = flag;
		frame.requestLayout();
	}

	@Override
	public final boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only key releases count, and only after the cooldown so that repeated presses are
		// ignored.
		if ((event.getAction() == KeyEvent.ACTION_UP) && isCooldownElapsed(event.getEventTime())) {
			// Keys outside the soft-key set are left to other handlers.
			if (CompatHelper.indexOfInt(TouchKeyController.SOFT_KEY_CODES, keyCode) < 0) {
				return false;
			}
			else {
				this.clickListener.onClick(view);
			}
			return true;
		}
		return false;
	}
}
