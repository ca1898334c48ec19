/*
 * Adds the broken-hearts rule to card-filter contracts: when the setting is on, hearts cannot be
 * led before one has been played, and the first heart played is reported as a bonus. The
 * heartPlayed flag is saved after the base fields and set only by claimBonus.
 */
package app.game.rules;

import app.game.players.GameHand;
import app.game.settings.TweakSet;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Suit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public abstract class HeartsLeadContract extends CardFilterContract {

	public final boolean heartsRule;
	public boolean heartPlayed = false;
	
	public HeartsLeadContract(TweakSet settings) {
		this.heartsRule = settings.brokenHeart.getBooleanValue();
	}

	@Override
	public final void readState(ObjectInputStream verReadHandle) throws IOException {
		super.readState(verReadHandle);
		this.heartPlayed = verReadHandle.readBoolean();
	}

	@Override
	public final void writeState(ObjectOutputStream verWriteHandle) throws IOException {
		super.writeState(verWriteHandle);
		verWriteHandle.writeBoolean(heartPlayed);
	}

	@Override
	public final boolean claimBonus(PlayingCard c) {
		// Returns true at most once: the first heart sets heartPlayed, and later hearts return
		// false.
		if (heartsRule && !heartPlayed && c.getSuit() == Suit.HEARTS) {
			heartPlayed = true;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canPlay(GameHand hand, ArrayList<PlayingCard> trick, PlayingCard c) {
		// with the broken-hearts rule, hearts may not be led before one is played while other
		// suits remain
		if (heartsRule && !heartPlayed && trick.isEmpty()) {
			if (c.getSuit() == Suit.HEARTS) {
				for (Suit s : Suit.values()) {
					// A hearts lead is refused only while some other suit pile is non-empty, so a
					// hand holding only hearts may lead one.
					if (s != Suit.HEARTS && !hand.getSuitPile(s).isEmpty()) {
						return false;
					}
				}
			}
		}
		return super.canPlay(hand, trick, c);
	}

}
