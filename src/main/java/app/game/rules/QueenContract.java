/*
 * Rank-set contract that penalizes queens only, through one shared rank array.
 */
package app.game.rules;

import com.calnozo.kingsolo.data.Rank;

public final class QueenContract extends RankSetContract {

	public static final Rank[] queenOnly = new Rank[] { Rank.QUEEN };

	@Override
	public final Rank[] getRanks() {
		return queenOnly;
	}
	
}
