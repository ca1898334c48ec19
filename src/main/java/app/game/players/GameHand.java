/*
 * Models a player's hand as one RankList per suit plus reserve piles, the suits taken, card ids
 * and per-suit counts. Cards are addressed by one flat index that runs through the suit piles in
 * suit order, and within a pile the order flips when reversed is set. locate, cardAt, indexOfCard
 * and removeAt convert between that flat index and a pile and position. reversed comes from
 * isAllowed, from the rank-order option and the contract, and updateState moves selectedIndex when
 * it flips. save and load share a flagged layout that load reads in the same order.
 */
package app.game.players;

import android.content.res.Resources;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerScore;
import com.calnozo.kingsolo.hand.PlayerType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import app.game.config.DeckConstants;
import app.game.config.RankCursor;
import app.game.rules.Contract;
import app.game.rules.SuitContract;
import app.game.util.MenuUtils;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;
import app.game2.CardFilter;
import app.game2.GameState;
import app.game2.TouchKeyController;

public abstract class GameHand extends CardZone {
	public final GameState table;
	public final PlayerScore score;
	public final RankList[] suitPiles;
	public final RankList[] reservePiles;
	public final Set suitsTaken;
	public final Set cardIds;
	public int[] counts;
	/**
	 * Saved and loaded only when the stream's flags are nonzero.
	 */
	public int anchor = -1;
	public boolean reversed;
	/**
	 * Flat index into the hand under the current order, or -1 for none.
	 */
	public int selectedIndex = -1;
	/** The card being moved out of the hand, which the table does not draw in it; -1 for none. */
	public int focusIndex = -1;
	public boolean ready;
	public PlayerType playerType;

	public abstract int getCount();

	public abstract int getCapacity(int pile);

	public abstract void handleInput(GameActivity activity, TableRenderer renderer, TouchKeyController input);

	public abstract String getTitle(Resources resources);

	public abstract GameType getGameType(LinkedList<GameType> events);

	public abstract void applyMove(SuitContract contract);

	public abstract boolean isPlayable();

	// Positions of the non-null cards that the filter accepts.
	public static ArrayList filterIndices(ArrayList cards, CardFilter filter) {
		// Indices are boxed Integers; a null card is skipped but still counted, so [A, null, B]
		// accepted in full gives [0, 2].
		ArrayList result = new ArrayList(cards.size());
		int index = 0;

		for (Object cardObj : cards) {
			PlayingCard card = (PlayingCard) cardObj;
			if (card != null && filter.accepts(card)) {
				result.add(index);
			}
			index++;
		}

		return result;
	}

	public GameHand(String namePropertyId, GameState table, PileLayout pileState) {
		super(pileState);
		this.ready = true;
		this.table = table;
		this.score = new PlayerScore(namePropertyId, table.host);
		this.suitPiles = RankList.newSuitArray();
		this.reservePiles = RankList.newSuitArray();
		this.suitsTaken = EnumSet.noneOf(Suit.class);
		this.cardIds = new HashSet(DeckConstants.rankCount);
		this.counts = new int[DeckConstants.suitCount];
	}

	/**
	 * Shares the source's score, piles, sets and counts array by reference, so changes through
	 * either hand show in both; active, reversed, focusIndex and playerType keep their defaults.
	 */
	public GameHand(GameHand handList) {
		super(handList.state);
		this.ready = true;
		this.table = handList.table;
		this.score = handList.score;
		this.anchor = handList.anchor;
		this.selectedIndex = handList.selectedIndex;
		this.ready = handList.ready;
		this.suitPiles = handList.suitPiles;
		this.reservePiles = handList.reservePiles;
		this.suitsTaken = handList.suitsTaken;
		this.cardIds = handList.cardIds;
		this.counts = handList.counts;
	}

	// The flags 3 mark piles stored as bit masks, followed by the anchor and counts.
	public void save(ObjectOutputStream stream) throws IOException {
		stream.writeShort(0);
		stream.writeShort(0);

		stream.writeBoolean(this.active);
		// Written as 3 so load takes the bit-mask branch and reads the anchor and counts.
		stream.writeShort(3);
		stream.writeShort(0);
		stream.writeShort(this.selectedIndex);
		// The score sits between the header and the piles, so load must read it at this same
		// point.
		this.score.writeState(stream);

		for (int pile = 0; pile < DeckConstants.suitCount; ++pile) {
			stream.writeShort(this.suitPiles[pile].toBits());
		}

		for (int pile = 0; pile < DeckConstants.suitCount; ++pile) {
			stream.writeShort(this.reservePiles[pile].toBits());
		}

		stream.writeObject(this.cardIds);
		stream.writeObject(this.suitsTaken);
		stream.writeShort(this.anchor);
		stream.writeObject(this.counts);
	}

	public void reset() {
		this.clearPiles();
		this.score.resetUnits();
		this.selectedIndex = -1;
		this.cardIds.clear();
		this.suitsTaken.clear();
		// With no contract, isAllowed gives true unless the option forces false.
		this.reversed = this.isAllowed(null);
		this.anchor = -1;
		Arrays.fill(this.counts, 0);
		this.changed = true;
	}

	// Flat position of the card across all suit piles, or -1 if it is not held.
	public final int indexOfCard(PlayingCard card, boolean reversedOrder) {
		int suitIndex = card.getSuitIndex();
		Rank cardRank = card.getRank();
		int offset = 0;

		for (int pile = 0; pile < this.suitPiles.length; ++pile) {
			RankList list = this.suitPiles[pile];
			// Sums the sizes of the lower suits' piles, then stops at the card's own pile; e.g.
			// sizes 3 and 4 with the card at position 1 of suit 1 give 3+1 = 4, or 3+(4-1-1) = 5
			// when reversed.
			if (pile < suitIndex) {
				offset += list.size();
				continue;
			}

			int position = list.positionOf(cardRank);
			if (reversedOrder && position >= 0) {
				position = list.size() - position - 1;
			}

			return position >= 0 ? offset + position : -1;
		}

		return -1;
	}

	@Override
	public final void addCard(PlayingCard card) {
		this.suitPiles[card.getSuitIndex()].addRank(card.getRankIndex());
		this.changed = true;
	}

	@Override
	public final ArrayList getCards() {
		// A null rank from the cursor becomes a null entry, which filterIndices skips but still
		// counts.
		ArrayList result = new ArrayList(DeckConstants.cardsPerPile + 2);

		for (int suitIndex = 0; suitIndex < DeckConstants.suitCount; ++suitIndex) {
			RankCursor cursor = this.suitPiles[suitIndex].cursor(!this.reversed, false);
			while (cursor.rankIterator.hasNext()) {
				Rank rank = cursor.nextRank();
				result.add(rank == null ? null : PlayingCard.of(suitIndex, rank.ordinal()));
			}
		}

		return result;
	}

	@Override
	public final int getIndex() {
		return this.selectedIndex;
	}

	public void refresh(Contract refreshContract) {
		// Unlike updateState this does not move selectedIndex to follow the selected card.
		boolean allowed = this.isAllowed(refreshContract);
		if (allowed != this.reversed) {
			this.reversed = allowed;
			this.changed = true;
		}
	}

	public final void clearPiles() {
		int i;
		for(i = 0; i < DeckConstants.suitCount; ++i) {
			this.suitPiles[i].clear();
		}

		for(i = 0; i < DeckConstants.suitCount; ++i) {
			this.reservePiles[i].clear();
		}

		this.changed = true;
	}

	// The rank-order setting picks the order; its third option depends on the contract.
	public final boolean isAllowed(Contract contract) {
		int rankTypeId = MenuUtils.toZeroBased(MenuUtils.copyIds(3)[this.table.options.rankOrder.getIntValue()]);
		switch (rankTypeId) {
			case 0:
				return true;
			case 1:
				return false;
			default:
				// Null or non-suit contracts count as not misere, so they give true.
				return contract == null || !(contract instanceof SuitContract) || !((SuitContract) contract).misere;
		}
	}

	public final RankList getSuitPile(Suit suit) {
		return this.suitPiles[suit.ordinal()];
	}

	public RankList getPileView(int index ) {
		// Leaves the ranks of this suit that the table list has but this hand does not hold.
		RankList view = this.table.rankLists[index].clone();
		view.subtract(this.suitPiles[index]);

		// For the current leader with a playable hand, ranks of this suit already on the
		// scoreboard are also removed.
		if (this.table.players[this.table.leader] == this && this.isPlayable()) {
			for (Object cardObj : this.table.scoreboard.cards) {
				PlayingCard card = (PlayingCard) cardObj;
				if (card.getSuitIndex() == index) {
					view.removeRank(card.getRank());
				}
			}
		}

		return view;
	}

	public final RankList getSuitView(Suit suit) {
		return this.getPileView(suit.ordinal());
	}

	public PlayerType getPlayerType() {
		return this.playerType;
	}

	public final boolean isCurrent() {
		return this.table.players[this.table.leader] == this;
	}

	// Packs the pile number into the high 16 bits and the position in it into the low 16 bits.
	public final int locate(int cardIndex) {
		if (cardIndex >= 0) {
			int remaining = cardIndex;
			int pileIndex = 0;

			// E.g. pile sizes [3,4,2,5] and index 5: 5 >= 3 leaves 2 in pile 1, and 2 < 4 stops,
			// giving 2 | 1<<16 = 65538; an index past the last card runs out of piles and gives
			// -1.
			for(RankList pile : this.suitPiles) {
				int size = pile.size();
				if (remaining < size) {
					break;
				}
				remaining -= size;
				++pileIndex;
			}
			return pileIndex < DeckConstants.suitCount ? remaining | pileIndex << 16 : -1;

		} else {
			return -1;
		}
	}

	public final PlayingCard cardAt(int index, boolean order) {
		int location = this.locate(index);
		PlayingCard card = null;
		if (location >= 0) {
			int suitIndex = location >>> 16;
			int cardIndex = location & 65535;
			RankList pile = this.suitPiles[suitIndex];
			// order maps position p to size-p-1, so the same flat index reads the pile from either
			// end.
			Rank rank = pile.rankAt(order ? pile.size() - cardIndex - 1 : cardIndex);
			if (rank != null) {
				card = PlayingCard.of(suitIndex, rank.ordinal());
			}
		}
		return card;
	}

	public void updateState() {
		boolean newReversed = this.isAllowed(this.table.pendingEvent);
		if (newReversed != this.reversed) {
			int newSelectedIndex = -1;
			if (this.selectedIndex >= 0) {
				// The selected card must be found under the old order before reversed changes,
				// then its index is looked up under the new order; if it is not found the
				// selection is cleared.
				PlayingCard card = this.cardAt(this.selectedIndex, this.reversed);
				if (card != null) {
					newSelectedIndex = this.indexOfCard(card, newReversed);
				}
			}

			this.selectedIndex = newSelectedIndex;
			this.reversed = newReversed;
			this.changed = true;
		}

	}

	public final void removeAt(int index) {
		int locIndex = this.locate(index);
		if (locIndex >= 0) {
			int col = locIndex & '\uffff';
			RankList pile = this.suitPiles[locIndex >>> 16];
			// Uses the current reversed flag so the flat index means the same card as in cardAt
			// with that flag.
			pile.removeAt(this.reversed ? pile.size() - col - 1 : col);
			// Only the selection on exactly the removed index is cleared.
			if (index == this.selectedIndex) {
				this.selectedIndex = -1;
			}
			this.changed = true;
		}

	}

	public void load(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.readShort();
		stream.readShort();
		this.active = stream.readBoolean();
		this.changed = true;
		short flags = stream.readShort();
		stream.readShort();
		this.selectedIndex = stream.readShort();
		this.score.readState(stream);
		int pile;
		// Without bit 2 the piles come as RankList objects and each reserve pile is set equal to
		// its suit pile.
		if ((flags & 2) == 0) {
			for(pile = 0; pile < DeckConstants.suitCount; ++pile) {
				this.suitPiles[pile].copyFrom((RankList) stream.readObject());
			}

			for(pile = 0; pile < DeckConstants.suitCount; ++pile) {
				this.reservePiles[pile].copyFrom(this.suitPiles[pile]);
			}
		} else {
			for(pile = 0; pile < DeckConstants.suitCount; ++pile) {
				this.suitPiles[pile].setBits(stream.readShort());
			}

			for(pile = 0; pile < DeckConstants.suitCount; ++pile) {
				this.reservePiles[pile].setBits(stream.readShort());
			}
		}

		// Ids and suits are added to whatever the sets already hold.
		this.cardIds.addAll((Collection) stream.readObject());
		this.suitsTaken.addAll((Collection) stream.readObject());
		// A zero flag word ends the record here, leaving anchor and counts unchanged.
		if (flags == 0) {
			return;
		}
		this.anchor = stream.readShort();
		// Replaces the array, so hands built earlier with the copy constructor keep the old one.
		this.counts = (int[]) stream.readObject();
	}
}
