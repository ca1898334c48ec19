/*
 * Adds a randomized decision on whether to try to win a trick. Each estimated chance is a gate
 * that fails with probability 1 − chance, and the subclass's scoreRank values the partner's
 * possible cards.
 */
package ai;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;

import app.game.config.DeckConstants;
import app.game.players.GameHand;
import app.game.rules.CardFilterContract;
import app.game.rules.Contract;

import java.util.ArrayList;
import java.util.Random;

public abstract class ThresholdStrategy extends BaseStrategy {
	public ThresholdStrategy(Contract cx, AiPlayer player){
		super(cx, player);
	}

	@Override
	public boolean canWinTrick(int discards, ArrayList<PlayingCard> discard, Suit suit, RankList plrRanks, RankList allRanks, RankList partnerRanks, Rank rank){
		AiPlayer plr = player;
		Random random = plr.random;

		int neighbors = plr.countNeighborsWithSuit(suit);
		float chance = CardOdds.lowerRankChance(neighbors, plrRanks, allRanks, allRanks.size());
		// Fails with probability 1 − chance; a chance of 1 or more always passes.
		if(chance < 1f && random.nextFloat() >= chance) return false;

		RankList withRank = plrRanks.clone();
		withRank.removeRank(rank);
		chance = CardOdds.bestSuitChance(plr, suit, withRank, allRanks);
		if(chance < 1f && random.nextFloat() >= chance) return false;

		float points = 0;
		for(PlayingCard next : discard){
			if(((CardFilterContract) context).matchesCard(next)) points++;
		}
		if(partnerRanks != null){
			points += scoreRank(suit, plrRanks, partnerRanks, rank);
		}

		// With no matching discards and no partner value at stake, winning costs nothing, so the
		// answer is yes.
		if(points <= 0) return true;

		int mScore = plr.score.getUnits();
		int nonMScore = 0;
		for(GameHand next : plr.table.players){
			if(next != plr){
				nonMScore += next.score.getUnits();
			}
		}

		int myPoints = (int) points;
		int target = context.points;
		// Only when the combined units plus these points fall short of the target does the AI
		// consider winning. It goes on with probability points / target (2 of 8 gives 0.25) and
		// then wins with probability 1 − risk.
		if(DeckConstants.cardsPerPlayer >= 2
				&& mScore + nonMScore + myPoints < target){
			if(random.nextFloat() >= points / target) return false;

			float risk = CardOdds.otherSuitsSafety(plr, suit);
			if(!(risk >= 1f) && !(random.nextFloat() < risk)) return true;
		}

		return false;
	}

	public abstract float scoreRank(Suit suit, RankList plrRanks, RankList allRanks, Rank rank);
}
