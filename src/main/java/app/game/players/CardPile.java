/*
 * Keeps a plain list of cards as a zone that never has a selected card, and sets the changed flag
 * on every add, clear or load. save and load must stay in step: both handle two shorts, the active
 * flag, two more shorts, then the card list as one object.
 */
package app.game.players;

import com.calnozo.kingsolo.data.PlayingCard;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.game.view.PileLayout;

public final class CardPile extends CardZone {
	public ArrayList cards;
	
	public CardPile(PileLayout state) {
		super(state);
	}
	
	@Override
	public final void addCard(PlayingCard card) {
		cards.add(card);
		changed = true;
	}
	
	@Override
	public final ArrayList getCards() {
		return cards;
	}
	
	@Override
	public final int getIndex() {
		// -1 marks "no selected card", which this zone never has.
		return -1;
	}
	
	public final void clear() {
		cards.clear();
		changed = true;
	}
	
	public final void load(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		// These four shorts carry no data here but must be read to stay aligned with what save
		// writes.
		stream.readShort();
		stream.readShort();
		active = stream.readBoolean();
		changed = true;
		stream.readShort();
		stream.readShort();
		// Loaded cards are appended after any cards already in the list.
		cards.addAll((List)stream.readObject());
	}
	
	public final void save(ObjectOutputStream stream) throws IOException {
		stream.writeShort(0);
		stream.writeShort(0);
		stream.writeBoolean(active);
		stream.writeShort(0);
		stream.writeShort(0);
		stream.writeObject(cards);
	}
}
