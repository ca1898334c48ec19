/*
 * Lays out a pile of cards in a row and hit-tests it. Cards advance along the local x axis by a
 * clamped spacing, with an extra overlap gap at each change of suit. matrix maps that local row to
 * the screen, and bounds gives a quick reject box. computePosition and countRuns produce the
 * spacing that findCardAt retraces to find the card under a touch, walking from the last card back
 * to the first.
 */
package app.game.view;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.Layout;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;

import java.util.List;

import app.game2.CardFilter;

public final class PileLayout
{
	/**
	 * The presets differ only in rotation, direction vector and fraction resource ids.
	 */
	public static final PileLayout[] PILE_TYPES = {
			new PileLayout(0.0f, 0, -1, R.fraction.trkGradB, R.fraction.trkFactB),
			new PileLayout(90.0f, -1, 0, R.fraction.trkGradL, R.fraction.trkFactL),
			new PileLayout( -90.0f, 1, 0, R.fraction.trkGradR, R.fraction.trkFactR)
	};
	public static final PileLayout DEFAULT_PILE = new PileLayout();
	static {
		DEFAULT_PILE.overlap = 0f;
		DEFAULT_PILE.gradientRes = DEFAULT_PILE.fractionRes = 0;
		DEFAULT_PILE.angle = 0f;
		DEFAULT_PILE.dirX = 0;
		DEFAULT_PILE.dirY = 1;
	}

	// properties
	public int cardWidth, cardHeight;
	public float minGap, maxGap;
	public float baseX, baseY, stepX, stepY;
	public float startX, startY;
	/** Where a dealer in this seat deals from. */
	public float dealX, dealY;
	public float spread, overlap;
	public Paint.Align textAlign;
	public Layout.Alignment alignment;

	public float pivotX, pivotY, angle;
	public int dirX, dirY;

	public int gradientRes, fractionRes;
	public float spanX, spanY;

	public Matrix matrix;
	public RectF bounds;

	public int areaWidth;
	public float offsetY;
	
	public PileLayout() { overlap = 0; }
	
	public PileLayout(float angle, int dirX, int dirY, int gradRes, int fracRes) {
		this.overlap = 0f;
		this.angle = angle;
		this.dirX = dirX;
		this.dirY = dirY;
		this.gradientRes = gradRes;
		this.fractionRes = fracRes;
	}

	// counts the suit runs among the first ix + 1 cards
	public static int countRuns(int ix, List<PlayingCard> cards) {
		int runs = 0;
		int count = 0;
		int suit, lastSuit = -1;
		for (PlayingCard card : cards) {
			suit = card.getSuitIndex();
			// Suits S, S, H, S with ix 3 give 3 runs; an empty list gives 0 and ix 0 gives 1.
			if (suit != lastSuit) {
				runs++;
				lastSuit = suit;
			}
			if (++count > ix)
				break;
		}
		return runs;
	}

	public final PointF computePosition (int numCards, int numSuits) {
		float width = 0f, spread = 0f;

		width = cardWidth;
		if (numCards > 1) {
			// Example: areaWidth 500, cardWidth 100, overlap 20, and 5 cards in 2 suits give (500
			// - 100 - 20) / 4 = 95; with maxGap 60 it becomes 60, width is 100 + 240 + 20 = 360,
			// and x is (500 - 360) / 2 = 70.
			spread = (float) (areaWidth - cardWidth - overlap * (numSuits - 1)) / (numCards - 1);
			spread = Math.max(minGap, Math.min(spread, maxGap));
			width += spread * (numCards - 1) + overlap * (numSuits - 1);
		}
		float spreadX = (areaWidth - width) * 0.5f;
		// x holds the left edge that centres the row and y the spacing; a single card gets spacing
		// 0, and a minGap too large for the area makes x negative.
		return new PointF(spreadX, spread);
	}

	public final int findCardAt(float x, float y, List<PlayingCard> cards, CardFilter filter) {
		try {
			if (matrix != null && cards != null) {
				int ix = cards.size();
				if (ix > 0 && bounds != null && bounds.contains(x, y)) {
					int runs = countRuns(ix - 1, cards);
					PointF pos = computePosition(ix, runs);
					float spreadX = pos.y, spreadY = 0.0f;
					// The search starts from the last card's rectangle in local space.
					float cardBaseX = pos.x + spreadX * (ix - 1) + overlap * (runs - 1);
					float cardBaseY = 0.0f;

					RectF br = new RectF(cardBaseX, cardBaseY, cardBaseX + cardWidth, cardBaseY + cardHeight);
					// mapRect replaces br with the screen-space box around the mapped card.
					matrix.mapRect(br);

					float[] delta = { -spreadX, -spreadY};
					// mapVectors ignores translation, so the steps back to earlier cards stay pure
					// offsets in screen space.
					matrix.mapVectors(delta);
					spreadX = delta[0];
					spreadY = delta[1];
					float[] overlapDelta = { -overlap, 0.0f };
					matrix.mapVectors(overlapDelta);
					float overlapX = overlapDelta[0];
					float overlapY = overlapDelta[1];

					PlayingCard card;
					int suit, lastSuit = -1;
					while (--ix >= 0) {
						card = cards.get(ix);
						if (card == null)
							continue;
						suit = card.getSuitIndex();
						// A new suit run means the earlier cards sit one overlap further back, so
						// the shift happens once per change but not at the first card checked.
						if (suit != lastSuit) {
							if (lastSuit >= 0)
								br.offset(overlapX, overlapY);
							lastSuit = suit;
						}
						// The first match from the end wins, so where cards overlap the later one
						// is picked; filtered-out cards are passed over but still move the
						// rectangle.
						if ((filter == null || filter.accepts(card)) && br.contains(x, y))
							return ix;
						br.offset(spreadX, spreadY);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, for example from the list or the filter, ends as -1, meaning no card.
			e.toString();
			// ignore
		}
		return -1;
	}
}
