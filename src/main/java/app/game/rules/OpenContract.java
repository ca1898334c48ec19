/*
 * Contract whose collectCards returns 1 on every call, whatever the cards or captor, with
 * WeightedSplitStrategy driving AI play.
 */
package app.game.rules;

import ai.AiPlayer;
import ai.CardPicker;
import ai.WeightedSplitStrategy;
import app.game.players.GameHand;
import com.calnozo.kingsolo.data.PlayingCard;

import java.util.List;

public final class OpenContract extends Contract {

	public OpenContract() {
	}

	@Override
	public final CardPicker createView(AiPlayer owner) {
		return new WeightedSplitStrategy(this, owner);
	}

	@Override
	public final int collectCards(int teamId, List<PlayingCard> cardsTaken, GameHand captorHand) {
		return 1;
	}

}
