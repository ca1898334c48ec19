/*
 * Base rules for a deal: it holds trump, points and game type, saves them in a fixed layout of
 * shorts, and supplies default trick logic that subclasses override. findWinnerIndex walks a trick
 * through compareCards, and canPlay enforces following the led suit. The remaining methods map the
 * game type to icon, sound and title resources.
 */
package app.game.rules;

import android.content.Context;
import android.content.res.Resources;

import ai.AiPlayer;
import ai.CardPicker;
import app.game.players.GameHand;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.game.type.GameType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class Contract {

	public int trump;
	public int points;
	public GameType gameType;

	/**
	 * Reads five shorts in the order writeState writes them; subclasses read their own fields
	 * after these, so both orders must match.
	 */
	public void readState(ObjectInputStream verReadHandle) throws IOException {
		verReadHandle.readShort(); // unused
		verReadHandle.readShort(); // unused
		trump = verReadHandle.readShort();
		points = verReadHandle.readShort();
		short t = verReadHandle.readShort();
		GameType[] values = GameType.values();
		// An out-of-range ordinal leaves gameType null rather than throwing.
		gameType = (t >= 0 && t < values.length) ? values[t] : null;
	}

	public void writeState(ObjectOutputStream verWriteHandle) throws IOException {
		verWriteHandle.writeShort(0); // unused
		verWriteHandle.writeShort(0); // unused
		verWriteHandle.writeShort(trump);
		verWriteHandle.writeShort(points);
		verWriteHandle.writeShort(gameType.ordinal());
	}

	public boolean isNoTrump() {
		return trump < 0;
	}

	public abstract int collectCards(int team, List<PlayingCard> sortedCards, GameHand captorHand);
	
	public boolean claimBonus(PlayingCard c) {
		return false;
	}

	public boolean isDiscardable(PlayingCard c) {
		return true;
	}

	public int compareCards(int suit1, int rank1, int suit2, int rank2) {
		// A card of another suit never beats the current winner, so by default only the led suit
		// can win.
		return suit1 == suit2 ? rank1 - rank2 : -1;
	}

	public final int findWinnerIndex(ArrayList<PlayingCard> trick) {
		// Example: ranks 3, 9, 5, all of the led suit, give index 1; an empty trick returns -1.
		int winner = -1;
		int winRank = -1;
		int winSuit = -1;
		int i = 0;

		for (PlayingCard c : trick) {
			int suit = c.getSuitIndex();
			int rank = c.getRankIndex();

			if (winSuit < 0 || compareCards(suit, rank, winSuit, winRank) > 0) {
				winner = i;
				winRank = rank;
				winSuit = suit;
			}
			i++;
		}

		return winner;
	}

	public boolean canPlay(GameHand hand, ArrayList<PlayingCard> trick, PlayingCard c) {
		if (trick.isEmpty()) {
			return true;
		}
		int firstSuit = trick.get(0).getSuitIndex();
		return c.getSuitIndex() == firstSuit || hand.suitPiles[firstSuit].isEmpty();
	}

	public abstract CardPicker createView(AiPlayer owner);

	public int getBaseScore() {
		return gameType.getIconResId();
	}

	public int[] getSoundIds(Context context) {
		return new int[] { R.raw.an_no, gameType.getSndResId() };
	}

	public CharSequence getDescription(Resources r) {
		// drop hyphenated line breaks from the title
		return r.getString(gameType.getTitleResId()).replace("-\n", "");
	}

}
