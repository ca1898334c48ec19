package app.game;

import app.game.config.DeckConstants;
import app.game.players.GameHand;
import app.game2.GameState;

import com.calnozo.kingsolo.data.RankList;

/**
 * Clears the per-game state before the next game and saves a finished game if enabled.
 */
public final class ResetPhase extends BaseGameTask {

	/**
	 * Creates the reset task.
	 */
	public ResetPhase(GameState game) {
		super(game);
	}

	@Override
	public final void execute() {

		GameState game = this.game;
		// The start time is set only once and kept across later games.
		if (game.startTime == 0L) {
			game.startTime = System.currentTimeMillis();
		}

		// Reset the contract and the per-game indices.
		game.pendingEvent = null;
		// -1 marks that no trick has been played yet.
		game.trickCount = -1;

		game.partner = -1;
		game.dealer = -1;
		// The deal's dealer is currentPlayer; the seat after it chooses the game.
		game.leader = game.nextPlayableIndex(game.currentPlayer, 1);

		// Clear the card lists.
		game.discardPile.clear();
		game.currentTrick.clear();
		game.trickHistory.clear();

		// Reset the card groups.
		game.hand.clear();
		for (RankList sortBucket : game.rankLists) {
			sortBucket.clear();
			// The ranks are added from the highest id down to 0.
			for (int id = DeckConstants.rankCount; --id >= 0;) {
				sortBucket.addRank(id);
			}
		}
		for (GameHand player : game.players) {
			player.reset();
		}
		game.scoreboard.clear();

		// Save a finished local game if enabled.
		if (game.finished) {
			if (!game.isRemoteGame()) {
				if (game.options.autoSave.getBooleanValue()) {
					this.eventBus.saveGame();
				}
			}
		}
	}
}
