/*
 * Base for card zones: it holds the active flag, the changed flag and the layout whose overlap
 * setActive switches between the layout's spread and zero.
 */
package app.game.players;

import com.calnozo.kingsolo.data.PlayingCard;

import java.util.ArrayList;

import app.game.view.PileLayout;

public abstract class CardZone {
	public boolean active;
	public final PileLayout state;
	public boolean changed;
	public int index;
	
	public CardZone(PileLayout value) {
		// Starts true so the first check of the flag treats the new zone as changed.
		changed = true;
		index = -1;
		state = value;
	}
	
	public abstract void addCard(PlayingCard card);
	
	public abstract int getIndex();
	
	public abstract ArrayList getCards();
	
	public final synchronized boolean isActive() {
		return active;
	}
	
	public boolean isDone() {
		return false;
	}
	
	// An active zone spreads its layout; an inactive one collapses it.
	public final void setActive(boolean value) {
		// Also runs when the flag already matches but the overlap disagrees, e.g. active true with
		// overlap 0, so the layout is brought back in line.
		if (active != value || state.overlap > 0.0F != value) {
			active = value;
			float newOverlap = value ? state.spread : 0.0F;
			PileLayout pileState = state;
			if (pileState.overlap!=newOverlap)
				pileState.overlap = newOverlap;
			
			changed = true;
		}
	}
}
