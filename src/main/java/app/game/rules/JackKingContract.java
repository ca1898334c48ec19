/*
 * Rank-set contract whose penalized ranks are jacks alone, or jacks and kings when the kingsBoys
 * setting is on, chosen once at construction.
 */
package app.game.rules;

import app.game.settings.TweakSet;
import com.calnozo.kingsolo.data.Rank;

public final class JackKingContract extends RankSetContract {

	public static final Rank[] jackOnly = new Rank[] { Rank.JACK };
	public static final Rank[] jackAndKing = new Rank[] { Rank.JACK, Rank.KING };

	public final Rank[] ranks;
	
	public JackKingContract(TweakSet settings) {
		this.ranks = settings.kingsBoys.getBooleanValue() ? jackAndKing : jackOnly;
	}

	@Override
	public final Rank[] getRanks() {
		return ranks;
	}
	
}
