package app.game;

import app.game.log.RemotePlayer;
import app.game.log.VoiceClient;
import app.game.players.GameHand;
import app.game.rules.SuitContract;
import app.game2.GameState;

/**
 * Lets the leading player settle the suit contract.
 */
public final class ContractPhase extends BaseGameTask {

	public ContractPhase(GameState game) {
		super(game);
	}

	/**
	 * Lets the leading player set the suit of the contract.
	 */
	@Override
	public final void execute() {
		prepareTask();
		this.table.highlightPlayable = true;
		GameState game = this.game;
		if (game.loaded) {
			game.players[0].setActive(true);
			this.table.viewMode = 1;
			this.table.invalidateBoard();
		}
		int pick = game.leader;
		GameHand player = game.players[pick];
		// Let the player settle the suit contract.
		SuitContract rule = (SuitContract) game.pendingEvent;
		// The player sets the suit and misère flag of the contract before it is logged.
		player.applyMove(rule);
		// Log the suit; bit 0x80 marks a misère contract.
		VoiceClient logger = this.logger;
		if ((logger != null) && !(player instanceof RemotePlayer)) {
			int contractSuit = rule.suit;
			if (rule.misere) {
				// The suit must fit below 0x80 for the flag to stay separate.
				contractSuit |= 0x80;
			}
			logger.sendCommand(33, pick, contractSuit);
		}
		game.finished = true;
		releaseListeners();
	}

}
