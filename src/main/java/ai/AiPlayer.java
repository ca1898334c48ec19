/*
 * Makes every decision for a computer seat: which game type to play, the suit and misere settings
 * of a suit contract, which card to discard and which card to play. refresh builds a CardPicker
 * from the current contract and works out the neighbours and partner. The decision methods ask
 * that picker for a card and turn it into an index into this hand. Each decision also sends the
 * part of a random 50–950 ms delay not already spent to the pacer. playerType sets how much the AI
 * sees and how random it is, through isPlayable, getPileView and the DIFFICULTY_WEIGHTS scaling in
 * pickWeighted.
 */
package ai;

import android.content.res.Resources;
import android.os.SystemClock;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerType;

import app.compat.CompatHelper;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.SuitContract;
import app.game.settings.TweakSet;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;
import app.game2.CardFilter;
import app.game2.GamePhase;
import app.game2.GameState;
import app.game2.TouchKeyController;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The AI computer player.
 */
public final class AiPlayer extends GameHand {
	/** Scales the weighted pick, indexed by player type ordinal. */
	public static final float[] DIFFICULTY_WEIGHTS = {
		0.5f,
		0.375f,
		0.25f
	};

	/**
	 * Both neighbours are set in refresh by stepping one playable seat forward or back from this
	 * seat.
	 */
	public GameHand previousPlayer;
	public GameHand nextPlayer;
	/**
	 * Null when this player leads; otherwise it is the neighbour who is not the leader.
	 */
	public GameHand partner;
	public GameHand currentPlayer;
	/**
	 * Rebuilt from each contract in refresh and cleared by reset. After getGameType it is either
	 * null or the picker of the special type that was chosen.
	 */
	public CardPicker cardPicker;
	/**
	 * random drives every choice and is created in handleInput if it is still null; delayRandom
	 * only sets pacing delays.
	 */
	public Random random;
	public Random delayRandom;
	/**
	 * Stored by handleInput; every decision method schedules its remaining delay on it.
	 */
	public TouchKeyController pacer;

	public AiPlayer(GameHand gh) {
		super(gh);
	}

	public AiPlayer(String plrName, GameState table, PileLayout pileLayout) {
		super(plrName, table, pileLayout);
	}

	/**
	 * Writes two shorts after the base state, in the order load reads them. Bit 0 of flags is set,
	 * so load does not read a Random object from this stream.
	 */
	@Override
    public void save(ObjectOutputStream out) throws IOException {
		super.save(out);
		short flags = 1;
		out.writeShort(flags);
		short upcard = 0;
		out.writeShort(upcard); //unused
	}

	/**
	 * NOVICE picks at random. If the second-to-last type is AWARD1, the last entry is left out of
	 * the range: with 4 types and AWARD1 at index 2, trunc is 3 and only indices 0 to 2 can be
	 * picked. Other levels score each type with its contract's picker and then make a weighted
	 * pick.
	 */
	@Override
	public GameType getGameType(LinkedList<GameType> validTypes) {
		long trueStart = SystemClock.uptimeMillis();
		long trueEnd = trueStart + randomDelay();

		GameType result;
		int sz = validTypes.size();
		if(playerType == PlayerType.NOVICE) {
			int trunc = sz;
			if(sz >= 2 && validTypes.get(sz - 2) == GameType.AWARD1) trunc--;
			int index = (trunc > 1) ? random.nextInt(trunc) : 0;
			result = validTypes.get(index);
		} else {
			CardPicker saved = null;
			cardPicker = null;
			ArrayList<WeightedChoice> options = new ArrayList<WeightedChoice>(sz);
			float total = 0f;
			TweakSet tweaks = table.host;
			// The loop stops at the first non-base type, after adding it, so the options hold at
			// most one special type and saved is that type's picker.
			for(GameType type : validTypes) {
				boolean isSpecial = !type.isBaseGame();
				Contract cx = type.createRule(tweaks);
				CardPicker pick = cx.createView(this);
				String tag = type.name();
				float score = pick.getScore();
				options.add(new WeightedChoice(type, score));
				total += score;
				if(isSpecial) {
					saved = pick;
					break;
				}
			}
			WeightedChoice pick = pickWeighted(options, total);
			result = (GameType) pick.value;
			if(!result.isBaseGame()) {
				cardPicker = saved;
			}
		}

		long trueNow = SystemClock.uptimeMillis();
		// The delay already used up by the computation is subtracted, so the pause shown matches
		// randomDelay whatever the work cost.
		int remainder = (int) (trueEnd - trueNow);
		pacer.scheduleDelayedMessage(remainder);

		return result;
	}

	@Override
	public void reset() {
		super.reset();
		cardPicker = null;
	}

	/**
	 * Returns 0 to 2. It counts only nextPlayer and previousPlayer, so the partner is counted only
	 * when it is one of them.
	 */
	public int countNeighborsWithSuit(Suit suit) {
		int result = 0;
		if(playerHasSuit(nextPlayer, suit)) result++;
		if(playerHasSuit(previousPlayer, suit)) result++;
		return result;
	}

	public boolean playerHasSuit(GameHand plr, Suit suit) {
		// Reports a suit only when isPlayable is true for this AI. For AVERAGE that is a coin flip
		// on each call, so two calls can disagree.
		return isPlayable() ? plr.suitsTaken.contains(suit) : false;
	}

	public int randomDelay() {
		// nextInt(19) + 1 gives 1 to 19, so the result runs from 50 to 950 ms.
		int delay = delayRandom.nextInt(19) + 1;
		return delay * 50;
	}

	/**
	 * Sorts choices in place, heaviest first, then draws a value in [0, total × factor) and walks
	 * down the list subtracting weights. Because the factor is at most 0.5, the draw falls in the
	 * heavier part of the mass: weights 1, 1, 1, 1 with factor 0.5 draw from [0, 2), so only the
	 * first two can win. A total of zero or less, or a walk that runs out, gives a uniform pick.
	 */
	public <T extends WeightedChoice> T pickWeighted(List<T> choices, float total) {
		if(total <= 0) {
			return choices.get(random.nextInt(choices.size()));
		}

		float factor = DIFFICULTY_WEIGHTS[playerType.ordinal()];
		float randomized = random.nextFloat() * total * factor;
		Collections.sort(choices);
		for(T next : choices) {
			if(randomized >= next.weight) {
				randomized -= next.weight;
			} else return next;
		}

		for(Object missed : choices) {
			missed.toString();
		}
		return choices.get(random.nextInt(choices.size()));
	}

	public <T extends WeightedChoice> T pickWeightedChoice(List<T> choices) {
		float total = 0;
		for(T next : choices) total += next.weight;

		return pickWeighted(choices, total);
	}

	/**
	 * Removes from a clone the ranks of the table.hand cards of this suit, and leaves the original
	 * unchanged. The clone is made only when a matching card exists, and only when isPlayable
	 * passes, the hand is not empty and the leader is not nextPlayer.
	 */
	public RankList filterPlayable(Suit suit, RankList original) {
		ArrayList<PlayingCard> hand = table.hand;
		RankList result = null;
		boolean canFilter = isPlayable() && !hand.isEmpty();
		if(canFilter) {
			int leaderIndex = table.leader;
			GameHand leaderPlayer = table.players[leaderIndex];
			if(leaderPlayer != nextPlayer) {
				for(PlayingCard card : hand) {
					if(card.getSuit() == suit) {
						if(result == null) {
							result = original.clone();
						}
						result.removeRank(card.getRank());
					}
				}
			}
		}
		return (result != null) ? result : original;
	}

	/** The outstanding ranks of the suit, from pile, that beat this hand's best rank in it. */
	public RankList getThreats(Suit suit, RankList pile) {
		Contract cx = table.pendingEvent;
		// Under misere, topValue and orderIndex use the reversed ordering, so a threat is any pile
		// rank whose order index is above this hand's best.
		boolean misere = cx instanceof SuitContract && ((SuitContract) cx).misere;
		int best = getSuitPile(suit).topValue(misere);
		RankList threats = new RankList();
		for(Rank rank : pile) {
			if(rank.orderIndex(misere) > best) threats.addRank(rank.ordinal());
		}
		return threats;
	}

	@Override
	public void refresh(Contract cx) {
		super.refresh(cx);

		// A new picker is built and prepared for every contract, so nothing from an earlier
		// contract carries over.
		cardPicker = cx.createView(this);
		cardPicker.prepare();

		int index = CompatHelper.indexOfObject(table.players, this);
		index = table.nextPlayableIndex(index, 1);
		nextPlayer = table.players[index];

		index = CompatHelper.indexOfObject(table.players, this);
		index = table.nextPlayableIndex(index, -1);
		previousPlayer = table.players[index];

		// currentPlayer must be set before partner: when the leader is nextPlayer, the partner is
		// previousPlayer.
		currentPlayer = table.players[table.leader];
		partner = null;
		if(currentPlayer != this) {
			partner = (nextPlayer != currentPlayer) ? nextPlayer : previousPlayer;
		}
	}

	@Override
	public void handleInput(GameActivity context, TableRenderer table, TouchKeyController pacer) {
		// reversed is later passed to indexOfCard so that picked cards map to indices in the
		// hand's order.
		reversed = isAllowed(null);

		//Save for later use
		this.pacer = pacer;

		//Completely independent random source
		if(random == null) random = new SecureRandom();
	}

	@Override
	public String getTitle(Resources res) {
		int plrType = playerType.getShortNameResId();
		String plrTypeStr = res.getString(plrType);
		return res.getString(R.string.plrNameFmt, score.name, plrTypeStr);
	}

	@Override
	public RankList getPileView(int suitIndex) {
		// Real pile views are given only during PLAY and never to NOVICE. AVERAGE gets them on
		// about two calls in three (nextInt(3) != 0); otherwise the complement of the reserve pile
		// is returned.
		boolean allowRealView = table.phase == GamePhase.PLAY
				&& playerType != PlayerType.NOVICE
				&& (playerType != PlayerType.AVERAGE || random.nextInt(3) != 0);
		return allowRealView ? super.getPileView(suitIndex) : reservePiles[suitIndex].complement();
	}

	@Override
	public boolean isPlayable() {
		// SMART always passes, AVERAGE passes on a fresh coin flip each call, and every other type
		// fails.
		return playerType == PlayerType.SMART ||
				(playerType == PlayerType.AVERAGE && random.nextBoolean());
	}

	@Override
	public void applyMove(SuitContract cx) {
		long trueStart = SystemClock.uptimeMillis();
		long trueEnd = trueStart + randomDelay();

		// With no saved picker, a KingSoloPlayer is built for cx and its getScore is run, and the
		// returned score is discarded. Otherwise suit and misere are copied from the contract of
		// the special type picked in getGameType.
		if(cardPicker == null) {
			KingSoloPlayer pick = new KingSoloPlayer(cx, this);
			pick.getScore();
		} else {
			SuitContract copy = (SuitContract) cardPicker.context;
			cx.suit = copy.suit;
			cx.misere = copy.misere;
		}

		long trueNow = SystemClock.uptimeMillis();
		int remainder = (int) (trueEnd - trueNow);
		pacer.scheduleDelayedMessage(remainder);
	}

	@Override
	public int getCapacity(int drawCount) {
		long trueStart = SystemClock.uptimeMillis();
		long trueEnd = trueStart + randomDelay();

		// Needs a non-null cardPicker. The suggestion is used only if it maps to an index that the
		// DISCARD filter accepts; otherwise a uniform random eligible index is taken, and an empty
		// eligible list makes nextInt(0) throw.
		PlayingCard best = cardPicker.pickDiscard();

		GamePhase activePhase = GamePhase.DISCARD;
		CardFilter filter = table.getPileFor(activePhase);
		int index = -1;
		ArrayList plrCards = getCards();
		ArrayList<Integer> eligible = GameHand.filterIndices(plrCards, filter);
		if(best != null) {
			index = indexOfCard(best, reversed);
			if(index >= 0 && eligible.contains(index)) {
				//AI found a good card to discard
			} else {
				//AI found an ineligible card, fall back to a random one
				best.toString();
				index = -1;
			}
		}

		if(index < 0) {
			index = eligible.get(random.nextInt(eligible.size()));
		}

		long trueNow = SystemClock.uptimeMillis();
		int remainder = (int) (trueEnd - trueNow);
		pacer.scheduleDelayedMessage(remainder);

		return index;
	}

	@Override
	public int getCount() {
		long trueStart = SystemClock.uptimeMillis();
		long trueEnd = trueStart + randomDelay();

		GamePhase activePhase = GamePhase.PLAY;
		GameState table = this.table;
		CardFilter filter = table.getPileFor(activePhase);
		int index = -1;
		ArrayList plrCards = getCards();
		ArrayList<Integer> eligible = GameHand.filterIndices(plrCards, filter);
		// With a single eligible card the picker is skipped, and the random fallback below returns
		// that card. A negative winner index means no trick is under way, so the picker leads;
		// otherwise it follows against the discard pile.
		if(eligible.size() > 1) {
			int leadSuit = table.leadSuit;
			ArrayList<PlayingCard> discard = table.discardPile;
			PlayingCard best;
			int winning = cardPicker.context.findWinnerIndex(discard);
			if(winning < 0) {
				best = cardPicker.pickPlay(leadSuit);
			} else {
				best = cardPicker.pickPlayFromSuit(leadSuit, discard, winning);
			}
			if(best != null) {
				index = indexOfCard(best, reversed);
				if(index >= 0 && eligible.contains(index)) {
					//AI found a good card to play
				} else {
					//AI found an ineligible card, fall back to a random one
					best.toString();
					index = -1;
				}
			}
		}

		if(index < 0) {
			index = eligible.get(random.nextInt(eligible.size()));
		}

		long trueNow = SystemClock.uptimeMillis();
		int remainder = (int) (trueEnd - trueNow);
		pacer.scheduleDelayedMessage(remainder);

		return index;
	}

	@Override
    public void load(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Reads in the same order as save. A Random object is read only when bit 0 of flags is
		// clear; otherwise random keeps its value and handleInput creates one if it is null.
		super.load(in);
		short flags = in.readShort();
		in.readShort(); //unused

		//Reconstruct complex data members
		if((flags & 0x01) == 0) random = (Random) in.readObject();
	}
}
