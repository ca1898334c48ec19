package com.calnozo.kingsolo.data;

import com.calnozo.common.PCInteger;

import app.game.config.DeckConstants;

/**
 * A card, held as its id: suit ordinal x rankCount + rank ordinal. Cards with the same id are
 * equal.
 */
public final class PlayingCard extends PCInteger {
	private static final long serialVersionUID = 1L;

	public PlayingCard(int id) {
		super(id);
	}

	public static PlayingCard of(int suit, int rank) {
		// With rankCount 8, suit 2 and rank 3 give id 19; then 19 / 8 = 2 is the suit and 19 % 8 =
		// 3 is the rank.
		return new PlayingCard(suit * DeckConstants.rankCount + rank);
	}

	/** Returns <code>null</code> when the rank is <code>null</code>. */
	public static PlayingCard of(Suit suit, Rank rank) {
		// Suit is dereferenced only when rank is non-null.
		return rank == null ? null : of(suit.ordinal(), rank.ordinal());
	}

	public final int getIndex() {
		return value;
	}

	public final int getSuitIndex() {
		return value / DeckConstants.rankCount;
	}

	public final int getRankIndex() {
		return value % DeckConstants.rankCount;
	}

	public final Suit getSuit() {
		return Suit.ofIndex(getSuitIndex());
	}

	public final Rank getRank() {
		return Rank.fromOrdinal(getRankIndex());
	}

	@Override
	public String toString() {
		return getRank() + " " + getSuit();
	}
}
