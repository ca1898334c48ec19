/*
 * Card-filter contract matching any card whose rank appears in the subclass's getRanks array, with
 * LowestBlockerStrategy as the AI for every such contract.
 */
package app.game.rules;

import ai.AiPlayer;
import ai.CardPicker;
import ai.LowestBlockerStrategy;
import app.compat.CompatHelper;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;

public abstract class RankSetContract extends CardFilterContract {

	public abstract Rank[] getRanks();
	
	@Override
	public final boolean matchesCard(PlayingCard c) {
		return CompatHelper.indexOfObject(getRanks(), c.getRank()) >= 0;
	}

	@Override
	public final CardPicker createView(AiPlayer owner) {
		return new LowestBlockerStrategy(this, owner);
	}

}
