/*
 * Scores a trick by counting the taken cards that a subclass's matchesCard accepts, and forbids
 * discarding exactly those cards.
 */
package app.game.rules;

import app.game.players.GameHand;
import com.calnozo.kingsolo.data.PlayingCard;

import java.util.List;

public abstract class CardFilterContract extends Contract {
	
	public abstract boolean matchesCard(PlayingCard c);
	
	public CardFilterContract() {
	}

	@Override
	public final int collectCards(int team, List<PlayingCard> cardsTaken, GameHand captorHand) {
		int count = 0;
		for (PlayingCard c : cardsTaken) {
			if (matchesCard(c)) {
				count++;
				// With a null captorHand the method only counts, and matching cards are not
				// recorded anywhere.
				if (captorHand != null) {
					captorHand.cardIds.add(c);
				}
			}
		}
		return count;
	}

	@Override
	public boolean isDiscardable(PlayingCard c) {
		return !matchesCard(c);
	}

}
