package com.calnozo.kingsolo.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import app.game.config.DeckConstants;
import app.game.config.RankCursor;

/**
 * The ranks of one suit, kept sorted: position 0 is the lowest rank. Bit i of the mask stands for
 * the rank of ordinal i.
 */
public final class RankList implements Serializable, Iterable<Rank> {
	private static final long serialVersionUID = 1L;
	/**
	 * The low rankCount bits are set, for example 255 with 8 ranks; bits that are not ranks are
	 * masked away.
	 */
	private static final int ALL = (1 << DeckConstants.rankCount) - 1;
	private int bits;

	/** One empty list per suit. */
	public static RankList[] newSuitArray() {
		RankList[] lists = new RankList[DeckConstants.suitCount];
		for (int i = 0; i < lists.length; i++) lists[i] = new RankList();
		return lists;
	}

	public int size() {
		return Integer.bitCount(bits);
	}

	public boolean isEmpty() {
		return bits == 0;
	}

	public boolean contains(Rank rank) {
		return rank != null && (bits & 1 << rank.ordinal()) != 0;
	}

	/** The rank's position in the list, or -1 if it is not held. */
	public int positionOf(Rank rank) {
		// Counts the held ranks below it: with bits 10110 and ordinal 4, bitCount(0110) = 2.
		return contains(rank) ? Integer.bitCount(bits & ((1 << rank.ordinal()) - 1)) : -1;
	}

	/** The rank at a position, or <code>null</code> for a position outside the list. */
	public Rank rankAt(int position) {
		if (position < 0) return null;
		for (int i = 0, b = bits; b != 0; i++, b >>>= 1) {
			// Position counts down once per held rank, and the rank reached at 0 is returned.
			if ((b & 1) != 0 && position-- == 0) return Rank.fromOrdinal(i);
		}
		return null;
	}

	public Rank firstRank() {
		return rankAt(0);
	}

	/** Ordinal of the lowest rank, or -1 for an empty list. */
	public int lowestOrdinal() {
		return bits == 0 ? -1 : Integer.numberOfTrailingZeros(bits);
	}

	/** Ordinal of the highest rank, or -1 for an empty list. */
	public int highestOrdinal() {
		// An empty mask gives 31 - 32 = -1 without a special case.
		return 31 - Integer.numberOfLeadingZeros(bits);
	}

	/** The strength (Rank.orderIndex) of the strongest rank, or -1 for an empty list. */
	public int topValue(boolean flip) {
		// The strongest is the highest ordinal, or the lowest when flipped.
		return bits == 0 ? -1 : Rank.fromOrdinal(flip ? lowestOrdinal() : highestOrdinal()).orderIndex(flip);
	}

	/** The weakest rank: the lowest one, or the highest when <code>flip</code> is set. */
	public Rank worstRank(boolean flip) {
		// An empty list yields fromOrdinal(-1), which is null.
		return Rank.fromOrdinal(flip ? highestOrdinal() : lowestOrdinal());
	}

	/** The ranks from the lowest up. */
	public Iterator<Rank> rankIterator() {
		// A snapshot, so later changes to the list do not affect the returned iterator.
		ArrayList<Rank> ranks = new ArrayList<Rank>(size());
		for (Rank rank : Rank.values()) {
			if (contains(rank)) ranks.add(rank);
		}
		return ranks.iterator();
	}

	@Override
	public Iterator<Rank> iterator() {
		return rankIterator();
	}

	/**
	 * A cursor from the strongest rank down, strength as Rank.orderIndex(flip); <code>ascending</code>
	 * walks the other way.
	 */
	public RankCursor cursor(boolean ascending, boolean flip) {
		ArrayList<Rank> ranks = new ArrayList<Rank>(size());
		for (Rank rank : Rank.values()) {
			// Front insertion gives descending ordinals: strongest first when unflipped, and
			// weakest first when flipped and ascending.
			if (contains(rank)) ranks.add(flip == ascending ? 0 : ranks.size(), rank);
		}
		return new RankCursor(ranks.iterator(), flip);
	}

	/** The suit's other ranks. */
	public RankList complement() {
		RankList result = new RankList();
		result.bits = ~bits & ALL;
		return result;
	}

	public void addRank(int ordinal) {
		// Not masked with ALL, unlike setBits, so the ordinal must be a rank ordinal.
		bits |= 1 << ordinal;
	}

	public void removeRank(Rank rank) {
		if (rank != null) bits &= ~(1 << rank.ordinal());
	}

	public void removeAt(int position) {
		removeRank(rankAt(position));
	}

	public void subtract(RankList other) {
		bits &= ~other.bits;
	}

	public void clear() {
		bits = 0;
	}

	public void copyFrom(RankList other) {
		bits = other.bits;
	}

	public int toBits() {
		return bits;
	}

	public void setBits(int mask) {
		bits = mask & ALL;
	}

	@Override
	public RankList clone() {
		RankList result = new RankList();
		result.bits = bits;
		return result;
	}
}
