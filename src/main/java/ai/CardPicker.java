/*
 * Contract-specific card choice for an AiPlayer. getScore rates a game type, prepare runs once per
 * refresh, and pickDiscard, pickPlay and pickPlayFromSuit suggest cards. A null or ineligible
 * suggestion makes the player choose a random eligible card instead.
 */
package ai;

import com.calnozo.kingsolo.data.PlayingCard;

import app.game.config.DeckConstants;
import app.game.rules.Contract;

import java.util.ArrayList;

public abstract class CardPicker {
	/**
	 * Reciprocal of one less than playersPerDeal, so playersPerDeal values span 0 to 1.
	 */
	public static final float STEP_SIZE = 1f / (DeckConstants.playersPerDeal - 1);

	public final Contract context;
	public final AiPlayer player;

	public CardPicker(Contract cx, AiPlayer player){
		this.context = cx;
		this.player = player;
	}

	public abstract float getScore();

	public void prepare(){}

	public abstract PlayingCard pickDiscard();

	public abstract PlayingCard pickPlayFromSuit(int leadSuit, ArrayList<PlayingCard> discard, int winning);

	public abstract PlayingCard pickPlay(int leadSuit);
}
