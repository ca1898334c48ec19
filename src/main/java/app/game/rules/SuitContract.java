/*
 * Trump or misere contract on a chosen suit index. The suit field stays -1 until it is set, and
 * canPlay, compareCards and getBaseScore read it together with misere and bonusSpent. Three
 * settings fixed at construction decide whether a held trump must be played when void in the led
 * suit, whether trumps must be broken before being led, and whether a misere names a suit.
 */
package app.game.rules;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;

import ai.AiPlayer;
import ai.CardPicker;
import ai.KingSoloPlayer;
import app.game.config.DeckConstants;
import app.game.players.GameHand;
import app.game.settings.TweakSet;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Suit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class SuitContract extends Contract {

	public static final int[] awardIconIds = new int[] {
			R.drawable.n_sc_inclbs, R.drawable.n_sc_indmds, R.drawable.n_sc_inspds, R.drawable.n_sc_inhrts, R.drawable.n_sc_ntr };
	public static final int[] misereIconIds = new int[] {
			R.drawable.n_sc_mclbs, R.drawable.n_sc_mdmds, R.drawable.n_sc_mspds, R.drawable.n_sc_mhrts, R.drawable.n_sc_mntr };
	public static final int[] soundIds = new int[] {
			R.raw.an_inclbs, R.raw.an_indmds, R.raw.an_inspds, R.raw.an_inhrts, R.raw.an_ntrmp };
	
	public final boolean followSuitRule;
	public final boolean hasFirstBonus;
	public final boolean noSuitInMisere;
	
	public int suit = -1;
	public boolean misere = false;
	public boolean bonusSpent;
	
	public SuitContract(TweakSet settings) {
		this.followSuitRule = !settings.trumpOption.getBooleanValue();
		this.hasFirstBonus = settings.brokenTrump.getBooleanValue();
		this.noSuitInMisere = settings.misrNt.getBooleanValue();
		// Without the first-bonus setting, the bonus counts as already spent, so trumps may be led
		// at any time and claimBonus never fires.
		this.bonusSpent = !hasFirstBonus;
	}

	@Override
	public final void readState(ObjectInputStream verReadHandle) throws IOException {
		super.readState(verReadHandle);
		suit = verReadHandle.readShort();
		misere = verReadHandle.readBoolean();
		bonusSpent = verReadHandle.readBoolean();
	}

	@Override
	public final void writeState(ObjectOutputStream verWriteHandle) throws IOException {
		super.writeState(verWriteHandle);
		verWriteHandle.writeShort(suit);
		verWriteHandle.writeBoolean(misere);
		verWriteHandle.writeBoolean(bonusSpent);
	}
	
	@Override
	public final boolean isNoTrump() {
		return false;
	}

	@Override
	public final int collectCards(int team, List<PlayingCard> sortedCards, GameHand captorHand) {
		return 1;
	}

	@Override
	public final boolean claimBonus(PlayingCard c) {
		// Only the first card of the trump suit since construction or restore returns true.
		if (hasFirstBonus && !bonusSpent && c.getSuitIndex() == suit) {
			bonusSpent = true;
			return true;
		}
		return false;
	}

	@Override
	public final int compareCards(int suit1, int rank1, int suit2, int rank2) {
		if (suit1 != suit2) {
			// An off-suit card that is not trump loses, and a trump beats any other suit; in a
			// misere the rank order is inverted, so within one suit rank 2 beats rank 7.
			return (suit1 == suit) ? 1 : -1;
		}
		int d = rank1 - rank2;
		return misere ? -d : d;
	}

	@Override
	public final boolean canPlay(GameHand hand, ArrayList<PlayingCard> trick, PlayingCard c) {
		if (suit < 0) {
			return super.canPlay(hand, trick, c);
		}
		
		int mySuit = c.getSuitIndex();
		if (trick.isEmpty()) {
			// a trump may be led once trumps are broken or nothing else is left
			return (mySuit != suit) || bonusSpent || countCardsUpTo(hand, 1) <= 0;
		}
		
		int firstSuit = trick.get(0).getSuitIndex();
		if (mySuit == firstSuit) {
			return true;
		}

		// Holding any card of the led suit forbids playing another suit.
		if (!hand.suitPiles[firstSuit].isEmpty()) {
			return false;
		}

		// When void in the led suit and the rule is on, a held trump must be played; the check is
		// skipped when suit equals Suit.noTrumpIndex.
		if (followSuitRule &&
				 suit >= 0 && suit != Suit.noTrumpIndex &&
				 mySuit != suit && !hand.suitPiles[suit].isEmpty()) {
			return false;
		}

		return true;
	}

	@Override
	public final CardPicker createView(AiPlayer owner) {
		return new KingSoloPlayer(this, owner);
	}

	@Override
	public final int getBaseScore() {
		return suit < 0 ? gameType.getIconResId() : (misere ? misereIconIds[suit] : awardIconIds[suit]);
	}

	@Override
	public final int[] getSoundIds(Context context) {
		// A misere without a named suit plays a single sound; otherwise an award or misere sound
		// is followed by the suit's sound.
		if (misere && noSuitInMisere) {
			return new int[] { R.raw.an_misr };
		}
		return new int[] { misere ? R.raw.an_misr : R.raw.an_awrd,
				soundIds[suit] };
	}

	@Override
	public final CharSequence getDescription(Resources r) {
		SpannableStringBuilder name = new SpannableStringBuilder();
		name.append(r.getString(misere ? R.string.gtMisere : R.string.gtAward).replace("-\n", ""));
		// The suit part is added unless this is a misere with noSuitInMisere; an index that
		// Suit.ofIndex cannot map falls back to the no-trump string.
		if (!misere || !noSuitInMisere) {
			name.append(' ');
			Suit s = Suit.ofIndex(suit);
			name.append(s != null ? s.getSignSpan() : r.getText(R.string.suitNoTrump));
		}
		return name;
	}

	// counts the cards held outside the trump suit, stopping at limit
	public final int countCardsUpTo(GameHand hand, int limit) {
		int count = 0;
		for (int s = 0; s < DeckConstants.suitCount; s++) {
			if (s != suit) {
				count += hand.suitPiles[s].size();
				// Stops early once limit is reached, so the result never exceeds it; for example,
				// limit 1 with a three-card non-trump pile returns 1.
				if (count >= limit) {
					return limit;
				}
			}
		}
		return count;
	}

}
