/*
 * Plays one round as a blocking loop, meant to run off the UI thread, until game.trickCount drops
 * to zero or below. Each trick asks every seat in turn for a card, records what the play reveals
 * about missing suits, animates the card and then the trick going to its winner, and scores it
 * through the contract. When gestures are on, it can first check whether the leading seat must
 * take every remaining trick and, if so, award them all at once. applySettings must run before
 * execute() because it sets the delays and animation mode that execute() reads, and
 * saveState/restoreState write and read the same two values in the same order.
 */
package app.game;

import app.anim.SoundEffect;
import app.compat.CompatHelper;
import app.game.log.RemotePlayer;
import app.game.players.GameHand;
import app.game.rules.CardFilterContract;
import app.game.rules.Contract;
import app.game.rules.HeartsLeadContract;
import app.game.rules.KingOfHeartsContract;
import app.game.rules.LowTrickContract;
import app.game.rules.OpenContract;
import app.game.rules.SuitContract;
import app.game.settings.Settings;
import app.game.settings.TweakSet;
import app.game.config.DeckConstants;
import app.game.toast.StyledToast;
import app.game.util.MenuUtils;
import app.game.view.CardFrame;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;
import app.game2.CardFilter;
import app.game2.GamePhase;
import app.game2.GameState;
import ai.GameTables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.animation.AccelerateInterpolator;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.hand.PlayerScore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Plays a single round (until the trick count is used up).
 * State is saved with saveState() and restored with restoreState().
 *
 */
public final class PlayRoundTask extends BaseGameTask {

	/**
	 * Negation of the first-trick-hearts tweak; when true and the deal is fresh, a King of Hearts
	 * contract sets game.reversed from seat 0's hand.
	 */
	public final boolean noFirstTrickHearts;
	/**
	 * True when the auto-play tweak is on or the game is remote; all hands are then shown face up.
	 */
	public final boolean autoPlayAll;
	/**
	 * Implied by autoPlayAll; when false and a hidden hand plays, the card animation starts from
	 * the middle of that hand instead of the real card position.
	 */
	public final boolean useOwnCount;
	/**
	 * When true, the suit summary and trick labels are drawn; when false, the trick grid is drawn
	 * instead.
	 */
	public final boolean animateMoves;
	/**
	 * A value of 4 skips both card animations and only highlights the trick winner.
	 */
	public int speedMode;
	public int shortDelay;
	public int mediumDelay;
	public int longDelay;
	public int pauseDelay;
	public int shortcutLimit = 0; // tricks with a lower index may be finished at once when the leader takes all the rest
	public GestureDetector gestureDetector = null;
	public StyledToast toast = null;
	// listeners
	public final TouchDispatchListener touchListener = new TouchDispatchListener(0, this);
	public final KeyDispatchListener keyListener = new KeyDispatchListener(0, this);

	/**
	 * Constructor.
	 */
	public PlayRoundTask(GameState game) {
		super(game);
		final TouchGestureListener gestureListener = new TouchGestureListener(2, this);
		TweakSet tweaks = game.host;
		this.noFirstTrickHearts = !tweaks.firstTrickHearts.getBooleanValue();
		this.autoPlayAll = (tweaks.autoPlay.getBooleanValue() || game.isRemoteGame());
		this.useOwnCount = (autoPlayAll || tweaks.ownCount.getBooleanValue());
		this.animateMoves = tweaks.animation.getBooleanValue();
		if (tweaks.gestures.getBooleanValue()) {
			// this.activity is read here, during construction, before any caller could set it on
			// this new object.
			gestureDetector = CompatHelper.createGestureDetector(this.activity, gestureListener);
			// Lets the shortcut run on every trick index up to cardsPerPlayer - 2.
			shortcutLimit = DeckConstants.cardsPerPlayer - 1;
		}
	}

	/* (non-Javadoc)
	 * @see app.game.BaseGameTask#applySettings(app.game.settings.Settings)
	 */
	@Override
	public void applySettings(Settings settings) {
		// prepare speed adjustment
		int posPlay = settings.animPlay.getIntValue();
		int[] playModes = MenuUtils.copyIds(4);
		// Out-of-range setting positions fall back to 0 instead of throwing.
		this.speedMode = (posPlay >= 0 && posPlay < playModes.length) ? playModes[posPlay] : 0;
		float speedFactor;
		int posPause = settings.pauseTrack.getIntValue();
		int[] pauseModes = MenuUtils.copyIds(3);
		int speedPause = (posPause >= 0 && posPause < pauseModes.length) ? pauseModes[posPause] : 0;
		// Only values 1, 2 and 3 are accepted; any other value, including the fallback 0, throws,
		// so the table from MenuUtils.copyIds(3) must hold only these.
		switch (speedPause) {
		case 1:
			speedFactor = 0.25f;
			break;
		case 2:
			speedFactor = 1.0f;
			break;
		case 3:
			speedFactor = 4.0f;
			break;
		default:
			throw new NullPointerException();
		}
		// prepare delays
		shortDelay = CompatHelper.scaleRound(250, speedFactor);
		// The three delays are derived from base values of 250, 500 and 1500 ms scaled by
		// speedFactor: shortDelay follows each card, mediumDelay each trick, longDelay the winner
		// highlight when speedMode is 4.
		mediumDelay = CompatHelper.scaleRound(500, speedFactor);
		longDelay = CompatHelper.scaleRound(1500, speedFactor);
		// prepare game pause duration
		int posPauseGame = settings.pauseGame.getIntValue();
		int[] gameModes = MenuUtils.copyIds(3);
		int speedPauseGame = (posPauseGame >= 0 && posPauseGame < gameModes.length) ? gameModes[posPauseGame] : 0;
		// The end-of-round pause uses its own factor from GameTables, applied to 8000 ms.
		speedFactor = GameTables.speedFactor(speedPauseGame);
		pauseDelay = CompatHelper.scaleRound(8000, speedFactor);
	}

	/* (non-Javadoc)
	 * @see app.game.BaseGameTask#restoreState(java.io.ObjectInputStream)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void restoreState(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// trick count, discarded cards
		GameState game = this.game;
		// Must mirror saveState: a short, then the trick list.
		game.trickCount = in.readShort();
		// Appends to the existing pile, so it should be empty before this is called.
		game.discardPile.addAll((List<PlayingCard>) in.readObject());
	}

	/* (non-Javadoc)
	 * @see app.game.BaseGameTask#execute()
	 */
	@Override
	public void execute() {
		try {
			// Registers this task's listeners; the matching releaseListeners() runs only when the
			// loop finishes normally.
			prepareTask();
			// get local settings
			final GameState game = this.game;
			final ArrayList<PlayingCard> trick = game.discardPile;
			final Contract contract = game.pendingEvent;
			GameHand[] players = game.players;
			int typingPos;
			// A restored game resumes the saved trick: typingPos starts at the number of cards
			// already in it, so play continues with the next seat.
			if (game.loaded) {
				table.updateSeatInfo(contract);
				// set show seat info flag
				table.showSeatInfo = true;
				// show all cards
				GameHand player = players[0];
				player.setActive(true);
				typingPos = game.discardPile.size();
			}
			else {
				// set partner, trick count, trick index
				game.dealer = game.partner = game.leader;
				// trickCount counts the units still to be won, which collectCards later subtracts.
				game.trickCount = contract.points;
				// leadSuit holds the running trick index, not a suit.
				game.leadSuit = 0;
				// initialize trick content and dealt piles
				trick.clear();
				for (GameHand player : players) {
					for (int i = 0; i < DeckConstants.suitCount; i++) {
						// Snapshot each hand's dealt suits into reservePiles before any card
						// leaves them.
						player.reservePiles[i].copyFrom(player.suitPiles[i]);
					}
				}
				typingPos = 0;
			}
			// show score gauge
			table.drawScoreGauge();
			// show ranks of all suits
			if (animateMoves) {
				table.drawSuitSummary();
				table.drawTrickLabels();
			}
			else {
				table.drawTrickGrid(game.leadSuit);
			}
			table.showBoard = true;
			table.showSuitLabels = true;
			// show all hands if enabled
			if (autoPlayAll) {
				for (GameHand player : players) {
					player.setActive(true);
				}
			}
			table.invalidateBoard();
			// start playing
			int trickIndex = game.leadSuit;
			boolean fastHearts = (contract instanceof HeartsLeadContract);
			boolean suitContract = (contract instanceof SuitContract);
			int trump = -1;
			if (suitContract) {
				trump = ((SuitContract)contract).suit; // the trump suit
			}
			game.reversed = false;
			// eventBus.state is a separate path to the load flag from this.game.loaded.
			if (noFirstTrickHearts && !eventBus.state.loaded && (contract instanceof KingOfHeartsContract)) {
				// Only set when the first-trick-hearts tweak is off and the deal was not restored;
				// otherwise it stays false from the line above.
				game.reversed = players[0].getSuitPile(Suit.HEARTS).contains(Rank.KING);
			}
			while (game.trickCount > 0) {
				// finish the round at once if the leader is sure to take all remaining tricks
				searchCommonInfo:
				{
					// The shortcut is tried only at the start of a trick and while trickIndex is
					// below shortcutLimit; shortcutLimit stays 0 unless gestures are on, so without gestures
					// it never runs.
					if (trickIndex < shortcutLimit && trick.isEmpty()) {
						int leader = game.partner;
						// trumpSuit stays noTrumpIndex for non-suit contracts, so no suit is
						// treated as trump.
						int trumpSuit = Suit.noTrumpIndex;
						GameHand[] hands = game.players;
						GameHand partner = hands[leader];
						Contract pending = game.pendingEvent;
						boolean misere;
						if (pending instanceof SuitContract) {
							SuitContract suitRules = (SuitContract)pending;
							misere = suitRules.misere;
							trumpSuit = suitRules.suit;
						}
						else {
							misere = false;
						}
						boolean othersHoldTrump = false;
						boolean partnerHoldsOtherSuit = false;
						// Abort if another seat could win a trick: in a non-trump suit, if any
						// other hand's highest rank beats the leader's lowest (e.g. other's
						// highest ordinal 10 against the leader's lowest 9); in misere, if any
						// lower rank sits below the leader's highest; or if others hold trump
						// while the leader still holds a side suit they could ruff.
						for (int i = 0; i < DeckConstants.suitCount; i++) {
							RankList anchor = partner.suitPiles[i];
							if (i != trumpSuit) {
								if (anchor.isEmpty()) {
									continue;
								}
								// Reached when the trump suit has a lower index than this side
								// suit and another seat holds trump.
								if (othersHoldTrump) {
									break searchCommonInfo;
								}
								partnerHoldsOtherSuit = true;
							}
							int other = leader;
							while (true) {
								// Visits every other playable seat once, stopping when the walk
								// returns to the leader.
								other = game.nextPlayableIndex(other, 1);
								if (other == leader) {
									break;
								}
								RankList list = hands[other].suitPiles[i];
								if (list.isEmpty()) {
									continue;
								}
								if (i == trumpSuit) {
									// The mirror case, where the side suit came first: the
									// leader's side-suit cards could be ruffed.
									if (partnerHoldsOtherSuit) {
										break searchCommonInfo;
									}
									othersHoldTrump = true;
									// The leader has no trump, so there is nothing to compare; the
									// flag alone matters.
									if (anchor.isEmpty()) {
										break;
									}
								}
								if (misere) {
									if (list.lowestOrdinal() < anchor.highestOrdinal()) {
										break searchCommonInfo;
									}
								}
								else if (list.highestOrdinal() > anchor.lowestOrdinal()) {
									break searchCommonInfo;
								}
							}
						}
						// the leader takes all remaining tricks
						int winnerSeat = game.partner;
						GameHand winner = hands[winnerSeat];
						PlayerScore score = winner.score;
						String name = score.name;
						SoundEffect modifier = SoundEffect.AwRest;
						if (game.pendingEvent.isNoTrump()) {
							modifier = SoundEffect.PenRest;
						}
						helper.play(modifier);
						// The winner is credited with all remaining units in one step, ending the
						// while loop's condition.
						score.addUnits(game.trickCount);
						game.trickCount = 0;
						RankList[] cache = game.rankLists;
						// update cache data and collect the cards that match the contract
						CardFilterContract filter = game.pendingEvent instanceof CardFilterContract ? (CardFilterContract)game.pendingEvent : null;
						for (GameHand player : hands) {
							player.setActive(true);
							player.changed = true;
							for (int j = 0; j < DeckConstants.suitCount; j++) {
								RankList anchor = player.suitPiles[j];
								// Every card still held leaves the unplayed-rank cache, since
								// none of them will be played one by one.
								cache[j].subtract(anchor);
								if (filter != null) {
									// Only cards the contract's filter matches are credited to the
									// winner's cardIds.
									for (Rank rank : anchor) {
										PlayingCard match = PlayingCard.of(j, rank.ordinal());
										if (filter.matchesCard(match)) {
											winner.cardIds.add(match);
										}
									}
								}
							}
						}
						// update display
						table.drawScoreGauge();
						if (animateMoves) {
							table.drawSuitSummary();
						}
						table.selectedCardIndex = winnerSeat;
						table.invalidateBoard();
						this.activity.runOnUiThread(new ReviewOrToastTask(this, winner, name, 0));
						// The task's own listeners are added only around the pause and removed
						// right after it.
						eventBus.addTouchListener(touchListener);
						eventBus.addKeyListener(keyListener);
						eventBus.scheduleDelayedMessage(pauseDelay);
						table.selectedCardIndex = -1;
						eventBus.removeTouchListener(touchListener);
						eventBus.removeKeyListener(keyListener);
						this.activity.runOnUiThread(new MiscTask(2, this));
						// Unlabeled break leaves the outer while loop, skipping the rest of the
						// round.
						break;
					}
				}
				if (!animateMoves) {
					table.drawTrickGrid(game.leadSuit);
				}
				// play one card per seat
				for (; typingPos < DeckConstants.trickSize; typingPos++) {
					// set active seat
					int seat = game.dealer;
					table.showEmptySlots = true;
					GameHand player = players[seat];
					player.changed = true;
					table.highlightPlayable = true;
					table.invalidateBoard();
					// wait until the player has chosen a card
					int hiddenCardIndex;
					PlayingCard card;
					do {
						// The card index is taken from player.getCount() each attempt, and the
						// loop repeats until cardAt yields a card.
						hiddenCardIndex = player.getCount();
						// Blocks on the table's monitor while the table has focus; another thread
						// must call notify on table to continue.
						while (table.hasFocus()) {
							synchronized (table) {
								table.wait();
							}
						}
						card = player.cardAt(hiddenCardIndex, player.reversed);
						String name = player.score.name;
						CardFilter playFilter = game.getPileFor(GamePhase.PLAY);
						boolean first = true;
						for (Integer index : (List<Integer>) GameHand.filterIndices(player.getCards(), playFilter)) {
							if (first) {
								first = false;
							}
						}
					} while (card == null);
					// notify the logger about the choice
					if (logger != null && !(player instanceof RemotePlayer)) {
						logger.sendCommand(38, seat, card.getIndex());
					}
					// stop highlighting
					if (typingPos == 0) {
						table.highlightPlayable = false;
					}
					boolean sendIt = false; // set when the list of taken suits changed
					if (typingPos == 0) {
						// Record the suit this player led.
						player.anchor = card.getSuitIndex();
						if (fastHearts && card.getSuit() == Suit.HEARTS) {
							// In a hearts-lead contract, leading hearts marks every other suit as
							// taken for that player.
							for (Suit suit : Suit.values()) {
								if (suit != Suit.HEARTS) {
									Set<Suit> known = player.suitsTaken;
									if (!known.contains(suit)) {
										known.add(suit);
										sendIt = true;
									}
								}
							}
						}
					}
					else {
						// the player did not follow the lead suit
						Suit testSuite = trick.get(0).getSuit(), playedSuit = card.getSuit();
						if (playedSuit != testSuite) {
							// counts tracks how often the player played off the led suit, per suit
							// played.
							player.counts[playedSuit.ordinal()]++;
							Set<Suit> known = player.suitsTaken;
							if (!known.contains(testSuite)) {
								known.add(testSuite);
								// with the follow suit rule, the trump suit is known to be missing as well
								if (suitContract) {
									SuitContract suitRules = (SuitContract)contract;
									int ordinal = playedSuit.ordinal();
									int s;
									// s becomes -1 unless the follow-suit rule applies, the
									// contract has trump, and the played card is not trump; e.g.
									// trump spades, hearts led, clubs played: hearts and then
									// spades are added.
									if (!suitRules.followSuitRule || (s = suitRules.suit) == Suit.noTrumpIndex || ordinal == s) {
										s = -1;
									}
									if (s >= 0 && s != testSuite.ordinal()) {
										known.add(Suit.ofIndex(s));
									}
								}
								sendIt = true;
							}
						}
					}
					// choose the sound effect
					SoundEffect sound = SoundEffect.Go;
					float modifier = 1.0f;
					// Sounds are chosen in priority order: King of Hearts, claimed bonus, filtered
					// penalty card, trumping, else the default played at the seat's rate.
					if (contract instanceof KingOfHeartsContract && card.equals(KingOfHeartsContract.kingOfHearts)) {
						sound = SoundEffect.King;
					}
					else if ((game.trickCount > 0) && contract.claimBonus(card)) {
						if (!(contract instanceof KingOfHeartsContract) || !trick.contains(KingOfHeartsContract.kingOfHearts)) {
							table.updatePlayerBadge(contract);
							sound = SoundEffect.Broken;
						}
						// After a bonus is claimed, hearts leads stop marking other suits.
						fastHearts = false;
					}
					else if (contract instanceof CardFilterContract && ((CardFilterContract)contract).matchesCard(card)) {
						sound = SoundEffect.Penalty;
					}
					else if (trump >= 0 && !trick.isEmpty() && card.getSuitIndex() == trump && trick.get(0).getSuitIndex() != trump) {
						sound = SoundEffect.Trump;
					}
					else {
						// scaleFactors has three entries, so seat must be 0, 1 or 2 here.
						modifier = scaleFactors[seat];
					}
					// drop the played rank from the unplayed ranks
					int suitIndex = card.getSuitIndex();
					Rank rank = card.getRank();
					// The played rank leaves the unplayed-rank cache that the shortcut check also
					// updates.
					game.rankLists[suitIndex].removeRank(rank);
					if (animateMoves) {
						table.drawSuitSummary();
						if (sendIt) {
							table.drawTrickLabels();
						}
					}
					table.invalidateBoard();
					helper.playAtRate(sound, modifier);
					eventBus.suspend();
					if (speedMode != 4) {
						// animate the card leaving the hand
						int index;
						if (!player.isActive() && !useOwnCount) {
							int total = 0;
							for (RankList pile : player.suitPiles) {
								total += pile.size();
							}
							// Middle of a hidden hand, e.g. 7 cards gives index 3.
							index = total >>> 1;
						}
						else {
							index = hiddenCardIndex;
						}
						player.focusIndex = index;
						player.changed = true;
						TableRenderer renderer = table;
						int mode = speedMode;
						Bitmap bitmap = renderer.cardImages.getCard(card);
						if (bitmap != null) {
							Bitmap front;
							int steps;
							// A hidden hand animates the card back and then the face, two steps; a
							// visible hand animates only the face.
							if (!player.isActive()) {
								front = renderer.cardBack;
								steps = 2;
							}
							else {
								front = bitmap;
								steps = 1;
								bitmap = null;
							}
							ArrayList<PlayingCard> cards = player.getCards();
							int cardCount = cards.size();
							if (index < 0) {
								// Precedence makes this (cardCount - 1) >> 1, e.g. 8 cards gives
								// 3.
								index = cardCount - 1 >> 1;
							}
							PileLayout layout = player.state;
							int count = cards.size();
							PointF offsets = layout.computePosition(count, PileLayout.countRuns(count - 1, cards));
							int gaps = PileLayout.countRuns(index, cards);
							// Horizontal position in the fan: per-card offset plus one overlap per
							// run boundary before the index.
							float left = layout.overlap * (gaps - 1) + (offsets.y * index + offsets.x);
							float top;
							// The selected card is drawn raised at the top; others sit lower by
							// cardOverlap.
							if (index == player.selectedIndex) {
								top = 0.0f;
							}
							else {
								top = renderer.cardOverlap;
							}
							RectF bounds = new RectF(left, top, renderer.cardWidth + left, renderer.cardHeight + top);
							layout.matrix.mapRect(bounds);
							float centerX = bounds.centerX();
							float centerY = bounds.centerY();
							renderer.animateMove(steps, mode, front, bitmap, renderer.cardWidth, centerX, centerY, layout.startX, layout.startY, layout.angle, layout.angle);
						}
						player.focusIndex = -1;
						player.changed = true;
					}
					// move the card from the hand to the trick
					player.removeAt(hiddenCardIndex);
					trick.add(card);
					table.showEmptySlots = false;
					table.invalidateBoard();
					player.changed = true;
					// next seat
					game.dealer = game.nextPlayableIndex(game.dealer, 1);
					// signal end of turn for the seat
					game.finished = true;
					eventBus.resume();
					// Short delay between cards, used while the event bus is resumed.
					eventBus.scheduleDelayedMessage(shortDelay);
				}
				// determine the winner of the trick
				int frameCount = 0;
				int leader = game.partner;
				// findWinnerIndex gives the winning card's place in the trick; stepping that many
				// playable seats from the leader turns it into a seat.
				int winPos = game.nextPlayableIndex(leader, contract.findWinnerIndex(trick));
				// record winner and trick content
				game.currentTrick.add(leader << 7 | winPos);
				// A copy is stored because trick is cleared below.
				game.trickHistory.add(new ArrayList<PlayingCard>(trick));
				GameHand bestPlayer = players[winPos];
				// A non-zero result counts toward the round's trickCount and is also credited to
				// the winner's score.
				int points = contract.collectCards(trickIndex, trick, bestPlayer);
				SoundEffect sound = SoundEffect.Out;
				if (points != 0) {
					game.trickCount -= points;
					bestPlayer.score.addUnits(points);
					table.drawScoreGauge();
					if (contract instanceof OpenContract || contract instanceof LowTrickContract) {
						sound = SoundEffect.Penalty;
					}
				}
				helper.playAtRate(sound, scaleFactors[winPos]);
				eventBus.suspend();
				if (speedMode == 4) {
					// highlight trick
					table.selectedCardIndex = winPos;
					table.invalidateBoard();
					eventBus.scheduleDelayedMessage(longDelay);
					trick.clear();
					table.selectedCardIndex = -1;
				}
				else {
					// move the trick cards to the winner
					ArrayList<PlayingCard> top = new ArrayList<PlayingCard>(trick);
					trick.clear();
					TableRenderer renderer = table;
					int firstSeat = game.partner;
					int mode = speedMode;
					PileLayout target = bestPlayer.state;
					float targetX = target.baseX;
					float targetY = target.baseY;
					float speed = renderer.fanOffsets[MenuUtils.toZeroBased(mode)];
					int cardCount = top.size();
					CardFrame[] cardFrames = new CardFrame[cardCount];
					int i = 0;
					for (PlayingCard trickCard : top) {
						CardFrame frame = cardFrames[i] = CardFrame.create(1, renderer.cardImages.getCard(trickCard), null, renderer.cardWidth, renderer.cardHeight);
						// Card i is taken to come from the seat i steps after the trick leader,
						// matching the play order.
						PileLayout source = renderer.game.players[(firstSeat + i) % DeckConstants.playerCount].state;
						// frameCount becomes the longest motion among the trick cards, so every
						// card reaches the winner.
						frameCount = Math.max(frameCount, frame.setMotion(speed, source.startX, source.startY, targetX, targetY, source.angle, target.angle));
						i++;
					}
					AccelerateInterpolator interpolator = new AccelerateInterpolator();
					PointF center = renderer.getCenterPoint();
					float previous = 0.0f;
					// Stops early if the view leaves the center point, a stop is pending, or no
					// idle canvas is available.
					for (int step = 0; step <= frameCount && renderer.isAtPoint(center) && !renderer.controller.isStopPending(); step++) {
						long uptimeMillis = SystemClock.uptimeMillis();
						float interpolation = interpolator.getInterpolation((float) step / frameCount);
						// Frames are drawn only when the eased progress changed.
						if (interpolation != previous) {
							PCBoardView view = renderer.boardView;
							Canvas idleCanvas = view.getIdleCanvas();
							if (idleCanvas == null) {
								break;
							}
							renderer.drawBoard(idleCanvas);
							for (int n = 0; n < cardCount; n++) {
								cardFrames[n].draw(idleCanvas, interpolation, previous);
							}
							view.swapBuffers();
							previous = interpolation;
						}
						// Paces frames at about 50 ms; if drawing took longer, the wait is zero or
						// negative.
						int wait = (int) (uptimeMillis + 50L - SystemClock.uptimeMillis());
						renderer.controller.scheduleDelayedMessage(wait);
					}
				}
				if (!animateMoves) {
					table.drawTrickGrid(-1);
				}
				table.invalidateBoard();
				// the winner leads the next trick
				game.dealer = game.partner = winPos;
				++trickIndex;
				game.leadSuit = trickIndex;
				eventBus.resume();
				eventBus.scheduleDelayedMessage(mediumDelay);
				typingPos = 0;
			} // while (trick count > 0)
			// -1 marks the round as finished for readers of leadSuit.
			game.leadSuit = -1; // signal end of round
			// clean up
			releaseListeners();
		} catch (Throwable thrown) {
			// rethrow never returns; the throw statement only satisfies the compiler.
			throw rethrow(thrown);
		}
	}

	/* (non-Javadoc)
	 * @see app.game.BaseGameTask#saveState(java.io.ObjectOutputStream)
	 */
	@Override
	public void saveState(ObjectOutputStream out) throws IOException {
		GameState game = this.game;
		// trickCount is written as a short, so its value must fit that range to restore correctly.
		out.writeShort(game.trickCount);
		out.writeObject(game.discardPile);
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable, checked or not, propagates unchanged
		// without a throws clause.
		throw (T) thrown;
	}

}
