/*
 * Contract that ignores the captured cards and returns 1 when the teamId argument is at least
 * threshold (cardsPerPlayer minus 2), otherwise 0, with MinimumLossStrategy driving AI play.
 */
package app.game.rules;

import ai.AiPlayer;
import ai.CardPicker;
import ai.MinimumLossStrategy;
import app.game.config.DeckConstants;
import app.game.players.GameHand;
import com.calnozo.kingsolo.data.PlayingCard;

import java.util.List;

public final class LowTrickContract extends Contract {

	public static final int threshold = DeckConstants.cardsPerPlayer - 2;
	
	public LowTrickContract() {
	}

	@Override
	public final int collectCards(int teamId, List<PlayingCard> cardsTaken, GameHand captorHand) {
		return teamId >= threshold ? 1 : 0;
	}

	@Override
	public final CardPicker createView(AiPlayer owner) {
		return new MinimumLossStrategy(this, owner);
	}

}
