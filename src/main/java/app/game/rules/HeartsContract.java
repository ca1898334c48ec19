/*
 * Hearts contract in which every captured heart counts. HeartsStrategy drives AI play, and the
 * score icon switches once heartPlayed has been set.
 */
package app.game.rules;

import ai.AiPlayer;
import ai.CardPicker;
import ai.HeartsStrategy;
import app.game.settings.TweakSet;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Suit;

public final class HeartsContract extends HeartsLeadContract {
	
	public HeartsContract(TweakSet settings) {
		super(settings);
	}

	@Override
	public final int getBaseScore() {
		return heartPlayed ? R.drawable.n_sc_hrts2 : gameType.getIconResId();
	}

	@Override
	public final boolean matchesCard(PlayingCard c) {
		return c.getSuit() == Suit.HEARTS;
	}

	@Override
	public final CardPicker createView(AiPlayer owner) {
		return new HeartsStrategy(this, owner);
	}

}
