package com.calnozo.kingsolo.data;

import app.game.config.DeckConstants;

/**
 * The card ranks, weakest first; a misère game reverses their strength.
 */
public enum Rank {
	SEVEN, EIGHT, NINE, TEN, JACK, QUEEN, KING, ACE;

	/**
	 * Cached once, because values() returns a fresh array on every call.
	 */
	private static final Rank[] ranks = values();

	/** Returns <code>null</code> for an index outside 0 to rankCount-1. */
	public static Rank fromOrdinal(int i) {
		return i >= 0 && i < ranks.length ? ranks[i] : null;
	}

	/** The rank's strength, 0 for the weakest; <code>flip</code> reverses the order. */
	public final int orderIndex(boolean flip) {
		// With rankCount 8 and flip set, ACE gives 0 and SEVEN gives 7.
		return flip ? DeckConstants.rankCount - 1 - ordinal() : ordinal();
	}
}
