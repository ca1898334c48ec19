package app.game.config;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * The deck and table sizes, and the colour filters of the pickers and the table.
 */
public final class DeckConstants {
	public static final int suitCount = 4;
	public static final int rankCount = 8;
	/**
	 * 4 suits of 8 ranks make 32 cards; after three hands of 10, the talon keeps 32 - 30 = 2.
	 */
	public static final int cardCount = suitCount * rankCount;
	/** Ranks on the first card sheet (seven to ten); the second sheet, from this index, holds the faces. */
	public static final int numberRanks = 4;
	public static final int playerCount = 3;
	/** Seats at the table, and deals in a round (one per seat). */
	public static final int seatCount = playerCount;
	/** Players in a deal. */
	public static final int playersPerDeal = playerCount;
	/** Cards in a trick. */
	public static final int trickSize = playerCount;
	/** Tricks in a deal. */
	public static final int cardsPerPlayer = 10;
	/** Cards dealt to each hand. */
	public static final int cardsPerPile = 10;
	/** The talon. */
	public static final int remainderCards = cardCount - playerCount * cardsPerPile;
	/**
	 * Tied to playerCount, so both change together.
	 */
	public static final int discardCapacity = playerCount;
	/** Rounds in a rubber. */
	public static final int roundCount = 8;
	/** Most tricks a stack shows. */
	public static final int stackSize = cardsPerPlayer;

	/** Icons that may be picked but are not selected. */
	public static final ColorMatrixColorFilter lightFilter = scaled(0.6f, 100);
	/** Icons that may not be picked. */
	public static final ColorMatrixColorFilter darkFilter = scaled(0.35f, 0);
	/**
	 * Like lightFilter without its lift: a channel of 200 becomes 120.
	 */
	public static final ColorMatrixColorFilter dimFilter = scaled(0.6f, 0);
	/**
	 * Keeps the colours and adds 60 to each channel, up to 255.
	 */
	public static final ColorMatrixColorFilter highlightFilter = scaled(1f, 60);

	/**
	 * Multiplies R, G and B by scale and adds offset (in 0 to 255 units), keeping alpha; 0.6 and
	 * 100 turn a channel of 200 into 220.
	 */
	private static ColorMatrixColorFilter scaled(float scale, float offset) {
		return new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				scale, 0, 0, 0, offset,
				0, scale, 0, 0, offset,
				0, 0, scale, 0, offset,
				0, 0, 0, 1, 0}));
	}
}
