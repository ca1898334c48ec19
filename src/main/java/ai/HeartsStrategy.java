/*
 * Plays a hearts contract using CardOdds estimates, with the contract's heartsRule stored as
 * aggressive. Discards come from a weighted pick among non-heart suits. Leads first consider
 * hearts and otherwise come from buckets of suits sorted by risk. suitValue, suitWeight and
 * scoreRank supply the per-suit and per-rank figures that the base strategies use.
 */
package ai;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;

import app.game.config.DeckConstants;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.HeartsLeadContract;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;

public class HeartsStrategy extends ThresholdStrategy {
	public final boolean aggressive;
	public HeartsStrategy(Contract cx, AiPlayer player){
		super(cx, player);

		HeartsLeadContract typed = (HeartsLeadContract) cx;
		aggressive = typed.heartsRule;
	}

	@Override
	public PlayingCard pickDiscard(){
		ArrayList<ScoredSuit> choices = new ArrayList<ScoredSuit>(DeckConstants.suitCount);
		float best = 0f;
		for(Suit suit : Suit.values()){
			if(suit == Suit.HEARTS) continue;
			RankList plrRanks = player.getSuitPile(suit);
			if(plrRanks.isEmpty()) continue;
			RankList pileRanks = plrRanks.complement();
			float delta;
			// A suit with nothing left outside this hand gets a tiny weight, so it can still be
			// drawn but almost never is.
			if(pileRanks.isEmpty()) delta = 1e-10f;
			else {
				float result = CardOdds.residualChance(0, plrRanks, pileRanks);
				delta = 1f - result;
			}
			choices.add(new ScoredSuit(suit, delta, plrRanks, pileRanks));
			best += delta;
		}
		ScoredSuit suit = (ScoredSuit) player.pickWeighted(choices, best);

		return CardOdds.pickCard(player, (Suit) suit.value, suit.suitRanks, suit.pileRanks, false);
	}

	@Override
	public PlayingCard pickPlay(int leadSuit){
		int size = DeckConstants.suitCount;
		ArrayList<ScoredSuit> lowRank = new ArrayList<ScoredSuit>(size);
		ArrayList<ScoredSuit> highRank = new ArrayList<ScoredSuit>(size);
		ArrayList<ScoredSuit> freeCorner = new ArrayList<ScoredSuit>(size);
		float[] lowRankChances = new float[size];
		float maxLowHighDiff = 0f;
		//Suits the player lacks while the pile still holds cards
		int riskyVoids = 0;
		boolean cornerOpen = true;

		AiPlayer plr = player;
		Random random = plr.random;
		for(Suit suit : Suit.values()){
			if(suit == Suit.HEARTS) continue;
			int index = suit.ordinal();
			RankList plrRanks = plr.suitPiles[index];
			int neighbours = plr.countNeighborsWithSuit(suit);

			RankList pileRanks = plr.getPileView(index);
			// A suit is hazardous when cards of it are still out and fewer than playersPerDeal − 1
			// neighbours hold it.
			boolean hazard = pileRanks.isEmpty()
					? false : neighbours < DeckConstants.playersPerDeal - 1;

			boolean hasCards = !plrRanks.isEmpty();
			if(hasCards){
				cornerOpen = false;

				if(hazard){
					float lowRankChance = CardOdds.lowerRankChance(neighbours, plrRanks, pileRanks, pileRanks.size());
					lowRankChances[index] = lowRankChance;

					float confidence;
					// With a low-rank chance of 0.5 or less the suit goes to the low bucket.
					// Otherwise the confidence is the drop in that chance after removing the card
					// at index 0, divided by the suit size and scaled by the chance of not winning
					// the suit (at least 1e-9).
					if(lowRankChance <= 0.5f){
						confidence = 1f - lowRankChance / plrRanks.size();
						lowRank.add(new ScoredSuit(suit, confidence, plrRanks, pileRanks));
					} else {
						float highRankChance = CardOdds.remainingAfter(neighbours, plrRanks.highestOrdinal(), pileRanks);
						RankList newHand = plrRanks.clone();
						newHand.removeAt(0);
						float newChance = CardOdds.lowerRankChance(neighbours, newHand, pileRanks, highRankChance);
						float change = lowRankChance - newChance;
						confidence = change / plrRanks.size();
						float odds = CardOdds.suitWinChance(plr, suit, pileRanks, true);
						odds = Math.max(1e-09f, 1f - odds);
						confidence *= odds;
						maxLowHighDiff = Math.max(maxLowHighDiff, confidence);
						// The 10% bump applies after taking the maximum, so it compounds across
						// suits.
						if(plr.playerHasSuit(plr.previousPlayer, suit)) maxLowHighDiff *= 1.1f;
						highRank.add(new ScoredSuit(suit, confidence, plrRanks, pileRanks));
					}
				} else {
					freeCorner.add(new ScoredSuit(suit, 1e-10f, plrRanks, pileRanks));
				}
			} else if(hazard){
				riskyVoids++;
			}
		}

		PlayingCard play = null;
		HeartsLeadContract typed = (HeartsLeadContract) context;
		// Hearts are considered for a lead when no other suit is held or a heart has already been
		// played. The lead happens only when the chance is at least 0.5 and a random draw falls
		// below it.
		if(cornerOpen || typed.heartPlayed){
			Suit suit = Suit.HEARTS;
			RankList plrRanks = plr.getSuitPile(suit);
			RankList pileRanks = plr.getPileView(3);
			float chance = 1;
			if(!cornerOpen){
				int neighbours = plr.countNeighborsWithSuit(suit);
				boolean hazard = pileRanks.isEmpty() ? false : neighbours < DeckConstants.playersPerDeal - 1;
				chance = hazard ? CardOdds.residualChance(neighbours, plrRanks, pileRanks) : 0f;
			}

			if(chance >= 0.5f && random.nextFloat() < chance){
				play = CardOdds.pickCard(plr, suit, plrRanks, pileRanks, true);
			}
		}

		if(play == null){
			// The threshold grows with leadSuit: with leadSuit 5, cardsPerPlayer 10 and a draw of
			// 0.5, it is 0.5 × 5 × 0.8 / 10 = 0.2. The high bucket also needs more suits than
			// min(riskyVoids, (10 − 5) × 0.4 = 2).
			float threshold = random.nextFloat() * leadSuit * 0.8f;
			threshold /= DeckConstants.cardsPerPlayer;
			boolean useHigh = maxLowHighDiff >= threshold
					&& highRank.size() > Math.min(riskyVoids,
					(DeckConstants.cardsPerPlayer - leadSuit) * 0.4f);
			// If the low bucket is empty the high one is used, and if that is empty too, the
			// no-risk suits are used.
			if(useHigh || lowRank.isEmpty()) lowRank = highRank;

			if(lowRank.isEmpty()) lowRank = freeCorner;
			ScoredSuit suit = (ScoredSuit) plr.pickWeightedChoice(lowRank);
			Suit chosen = (Suit) suit.value;
			int index = chosen.ordinal();
			RankList plrRanks = suit.suitRanks;
			Rank rank;
			if(useHigh){
				int last = plrRanks.size() - 1;
				float lowRankChance = lowRankChances[index];
				// Every high-bucket suit has a low-rank chance above 0.5, so the truncated sum is
				// 0 or 1. With 4 cards (last = 3), a draw of 0.7 and a chance of 0.6 give 1, so
				// highestCard is 2 and rankAt(3) becomes the bound passed to pickRank.
				int highestCard = last - (int) (random.nextFloat() + lowRankChance);
				highestCard = Math.max(0, highestCard);
				Rank highCard = (highestCard < last) ? plrRanks.rankAt(highestCard + 1) : null;
				rank = CardOdds.pickRank(plr, plrRanks, suit.pileRanks, null, null, highCard, null, false);
			} else {
				rank = CardOdds.pickRank(plr, plrRanks, suit.pileRanks, null, null, null, null, true);
			}
			play = PlayingCard.of(chosen, rank);
		}
		return play;
	}

	@Override
	public float suitValue(Suit suit, RankList plrRanks, RankList pileRanks){
		float minChance = CardOdds.residualChance(0, plrRanks, pileRanks);

		float result;
		// Aggressive hearts score 1.4 × minChance. Passive hearts score the larger of 0.4 ×
		// minChance and 0.65 × the share of ranks not held: with rankCount 13 and 3 held, that
		// share term is 10 × 0.65 / 13 = 0.5.
		if(suit == Suit.HEARTS){
			if(aggressive){
				result = 1.4f * minChance;
			} else {
				int count = plrRanks.size();
				float delta = (DeckConstants.rankCount - count) * 0.65f / DeckConstants.rankCount;
				result = Math.max(minChance * 0.4f, delta);
			}
		} else {
			float zoneB = 0;
			int count = plrRanks.size();
			if(count > 0){
				int nextZone = DeckConstants.rankCount - count;
				int blockSize = Math.min(count, 2);
				// Adds 2^(1 − nextZone) for up to the first two cards, stopping once nextZone
				// reaches 0. With rankCount 13 and 2 cards this is 2^-10 + 2^-9; scaled by 1.4 and
				// divided by 2 it leaves zoneB at about 0.998.
				for(; --blockSize >= 0; nextZone--){
					if(nextZone <= 0) break;

					zoneB += Math.pow(2.0, 1f - nextZone);
				}

				if(count > 2){
					RankList copy = plrRanks.clone();
					copy.removeAt(0);
					copy.removeAt(0);
					int neighborSuits = 0;
					zoneB += 1f - CardOdds.lowerRankChance(neighborSuits, copy, pileRanks, pileRanks.size());
				}

				zoneB *= 1.4f;
				zoneB = 1f - zoneB / count;
				zoneB = Math.max(0f, zoneB);
			}
			result = Math.max(minChance, zoneB);
			result *= aggressive ? 0.8f : 1.2f;
		}
		Objects.toString(suit);
		result *= 0.75f;

		return result;
	}

	@Override
	public float suitWeight(Suit suit, RankList plrRanks, RankList pileRanks, GameHand partner){
		float result = super.suitWeight(suit, plrRanks, pileRanks, partner);
		if(suit == Suit.HEARTS){
			HeartsLeadContract typed = (HeartsLeadContract) context;
			if(aggressive && !typed.heartPlayed){
				AiPlayer plr = player;
				int neighbors = plr.countNeighborsWithSuit(suit);
				float heartChance;
				if(plrRanks.size() > 1){
					RankList newRanks = plrRanks.clone();
					newRanks.removeAt(0);
					heartChance = CardOdds.residualChance(neighbors, newRanks, pileRanks);
				} else heartChance = 1f;
				if(heartChance > 0.7f){
					result = 1.5f;
				} else if(plr.random.nextFloat() < heartChance){
					result = Math.min(1f, result * 1.1f);
				} else result *= 0.4f;
			} else result = Math.min(1f, result * 1.1f);
		}
		return result;
	}

	@Override
	public float scoreRank(Suit suit, RankList plrRanks, RankList pileRanks, Rank rank){
		float value;
		AiPlayer instance = player;
		if(suit == Suit.HEARTS){
			value = CardOdds.suitCoverChance(instance, suit, pileRanks, rank);
		} else {
			float odds = CardOdds.suitWinChance(instance, suit, pileRanks, false);
			plrRanks = instance.getSuitView(Suit.HEARTS);
			value = CardOdds.suitCoverChance(instance, Suit.HEARTS, instance.filterPlayable(Suit.HEARTS, plrRanks), null);
			value *= odds;
		}
		return value;
	}
}
