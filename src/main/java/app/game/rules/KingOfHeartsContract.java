/*
 * Contract that counts only the king of hearts, built on the hearts-lead rules. canPlay forces the
 * king out when its holder cannot follow a non-heart lead. isDiscardable protects all hearts under
 * the broken-hearts rule. getSoundIds prefers a dedicated sound and falls back to the base pair.
 */
package app.game.rules;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import ai.AiPlayer;
import ai.CardPicker;
import ai.HeartsFirstStrategy;
import app.game.config.DeckConstants;
import app.game.players.GameHand;
import app.game.settings.TweakSet;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.Suit;

import java.util.ArrayList;

public final class KingOfHeartsContract extends HeartsLeadContract {
	
	public static final PlayingCard kingOfHearts = PlayingCard.of(Suit.HEARTS, Rank.KING);

	public KingOfHeartsContract(TweakSet settings) {
		super(settings);
	}

	@Override
	public final int getBaseScore() {
		return heartPlayed ? R.drawable.n_sc_nokg : gameType.getIconResId();
	}

	@Override
	public final boolean matchesCard(PlayingCard c) {
		return c.equals(kingOfHearts);
	}

	@Override
	public final int[] getSoundIds(Context context) {
		Resources r = context.getResources();
		AssetFileDescriptor fd = null;
		long len = 0;
		try {
			// The resource is opened only to test for a non-zero length; any failure leaves len at
			// 0 and selects the base sounds.
			fd = r.openRawResourceFd(R.raw.an_noking);
			len = fd.getLength();
		} catch (Exception ex) {
		}
		if (fd != null) {
			try {
				fd.close();
			} catch (Exception ex) {
			}
		}
		return len > 0 ? new int[] { R.raw.an_noking } : super.getSoundIds(context);
	}

	@Override
	public final boolean isDiscardable(PlayingCard c) {
		// With the broken-hearts rule no heart may be discarded; otherwise only the king itself is
		// protected.
		return heartsRule ? (c.getSuit() != Suit.HEARTS) : !c.equals(kingOfHearts);
	}

	@Override
	public final boolean canPlay(GameHand hand, ArrayList<PlayingCard> trick, PlayingCard c) {
		if (!trick.isEmpty()) {
			// when void in the led suit, the king of hearts must be played if held
			Suit trickSuit = Suit.ofIndex(trick.get(0).getIndex() / DeckConstants.rankCount);
			if (trickSuit != Suit.HEARTS &&
					hand.getSuitPile(trickSuit).isEmpty() &&
					hand.getSuitPile(Suit.HEARTS).contains(Rank.KING)) {
				return c.equals(kingOfHearts);
			}
		}
		return super.canPlay(hand, trick, c);
	}

	@Override
	public final CardPicker createView(AiPlayer owner) {
		return new HeartsFirstStrategy(this, owner);
	}

}
