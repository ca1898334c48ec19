/*
 * Cuts card sheets into one bitmap per card, scaled by the screen density, and serves them by card
 * index. loadSheets fills the array in two passes, number ranks from one sheet and face ranks from
 * another, each through loadSheet, which slices a grid of rank columns by suit rows. A bitmap
 * already in a slot is redrawn in place when its size matches; otherwise the freshly scaled slice
 * takes the slot. After recycle the array is gone, and loadSheet then returns false.
 */
package app.game.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.calnozo.kingsolo.data.PlayingCard;

import java.util.Arrays;

import ai.CardOdds;
import app.compat.CompatHelper;
import app.game.config.DeckConstants;

public final class CardBitmapCache
{
	/**
	 * Slices and cached cards are kept at 16 bits per pixel.
	 */
	public static final Config defaultConfig = Config.ARGB_4444;
	public static final Config sheetConfig = defaultConfig;

	public final Context context;
    public int cardWidth = 0;
    public int cardHeight = 0;
    public Bitmap[] bitmaps;

    public CardBitmapCache(Context context) {
        this.context = context;
        bitmaps = new Bitmap[DeckConstants.cardCount];
        Arrays.fill(bitmaps, null);
    }

    public final boolean loadSheet(String fname, float density, Config sourceConfig, int imageIx, int numRanks) {
        if (bitmaps == null)
            return false;

        Bitmap srcSheet = CardOdds.loadEncryptedBitmap(context, fname, sourceConfig);

        // Integer division: leftover pixels at the right or bottom edge of the sheet are never
        // read.
        int sourceCardWidth = srcSheet.getWidth() / numRanks;
        int sourceCardHeight = srcSheet.getHeight() / DeckConstants.suitCount;

        cardWidth = CompatHelper.scaleRound(sourceCardWidth, density);
        cardHeight = CompatHelper.scaleRound(sourceCardHeight, density);

        // After a row of numRanks cards, imageIx jumps over the ranks this sheet lacks, so a card
        // lands at startIx + suit * rankCount + column; the face pass starting at numRanks with 4
        // columns fills slots numRanks to numRanks + 3 of each suit.
        int rankSkip = DeckConstants.rankCount - numRanks;
        Bitmap card = null, reuse;

	    for (int y = 0, suit = 0; suit < DeckConstants.suitCount; suit++, imageIx += rankSkip, y += sourceCardHeight) {
            for (int sx = 0, x = 0; x < numRanks; x++, imageIx++, sx += sourceCardWidth) {
                card = Bitmap.createBitmap(srcSheet, sx, y, sourceCardWidth, sourceCardHeight);
                Bitmap scaled = Bitmap.createScaledBitmap(card, cardWidth, cardHeight, true);
	            // createScaledBitmap may hand back its input when no scaling is needed, and
	            // recycling it then would destroy the result.
	            if (scaled != card) {
		            card.recycle();
		            card = scaled;
	            }

                reuse = CompatHelper.ensureBitmap(bitmaps[imageIx],
						cardWidth, cardHeight, sheetConfig, false);
	            // A larger one is not kept: its size is the card's size for those who draw it.
	            if (reuse != null && (reuse.getWidth() != cardWidth || reuse.getHeight() != cardHeight)) {
		            reuse.recycle();
		            reuse = null;
	            }

	            if (reuse != null) {
		            Canvas canvas = new Canvas(reuse);
		            // Clearing first keeps transparent pixels of the new card from showing the old
		            // one.
		            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		            canvas.drawBitmap(card, 0, 0, null);
		            card.recycle();
	            } else {
		            reuse = card;
	            }
	            bitmaps[imageIx] = reuse;
            }
        }
        srcSheet.recycle();
        return true;
    }

    public boolean loadSheets(float density, String numberSheet, String faceSheet) {
        int numRanks = DeckConstants.numberRanks;
        // The face sheet starts at slot numRanks, right after the first suit's number cards, and
        // is read only when the first call returns true.
        return (loadSheet(numberSheet, density, defaultConfig, 0, numRanks)
                && loadSheet(faceSheet, density, sheetConfig, numRanks, 4));
    }

    public Bitmap getCard(PlayingCard card) {
        return (card == null) ? null : bitmaps[card.getIndex()];
    }

    public void recycle() {
	    if (bitmaps != null) {
		    for (Bitmap bmp : bitmaps) {
			    if (bmp != null)
				    bmp.recycle();
		    }
		    // Nulling the array makes a second call, such as the one from finalize, do nothing.
		    bitmaps = null;
	    }
    }

    @Override
    public void finalize() throws Throwable {
		recycle();
	    super.finalize();
    }
}
