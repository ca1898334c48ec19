package app.game.config;

import com.calnozo.kingsolo.data.Rank;

import java.util.Iterator;

/**
 * Walks a suit's ranks from the strongest down, or from the weakest up; made by RankList.cursor.
 */
public final class RankCursor {
	/**
	 * Not copied: advancing the cursor advances this iterator, so it must not be shared.
	 */
	public final Iterator<Rank> rankIterator;
	/** Set when a misère order is used: the lower ranks are the stronger ones. */
	public final boolean reversed;

	public RankCursor(Iterator<Rank> rankIterator, boolean reversed) {
		this.rankIterator = rankIterator;
		this.reversed = reversed;
	}

	/** The next rank, or <code>null</code> after the last. */
	public Rank nextRank() {
		// Returning null rather than throwing lets callers loop until null.
		return rankIterator.hasNext() ? rankIterator.next() : null;
	}

	/** The next rank's strength (Rank.orderIndex), or -1 after the last. */
	public int nextIndex() {
		Rank rank = nextRank();
		// reversed is passed on so the index follows the misère order.
		return rank == null ? -1 : rank.orderIndex(reversed);
	}
}
