package app.game;

import app.game.log.RemotePlayer;
import app.game.log.VoiceClient;
import app.game.players.GameHand;
import app.game.view.PileLayout;
import app.game2.GameState;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerScore;

import java.util.LinkedList;

/**
 * Lets the leading player select the game type and stores the contract for it.
 */
public final class GameSelectPhase extends BaseGameTask {

	/** Whether the card piles are spread out while the game is selected. */
	public final boolean animate;

	public GameSelectPhase(GameState game) {
		super(game);
		this.animate = game.host.cardPos.getBooleanValue();
	}

	/**
	 * Selects the game type of the leading player.
	 */
	@Override
	public final void execute() {
		prepareTask();
		GameState game = this.game;
		if (game.loaded) {
			this.table.viewMode = 1;
		}
		this.table.updateHighlightBorder();
		this.table.highlightPlayable = true;
		GameHand[] players = game.players;
		if (!game.isRemoteGame()) {
			players[0].setActive(true);
		}
		if (animate) {
			// Widen the ready piles to their spread overlap.
			for (GameHand player : players) {
				if (player.ready) {
					PileLayout layout = player.state;
					float overlap = layout.spread;
					if (overlap != layout.overlap) {
						layout.overlap = overlap;
						player.changed = true;
					}
				}
			}
		}
		int pick = game.leader;
		GameHand player = players[pick];
		player.changed = true;
		this.table.invalidateBoard();
		boolean remote = (player instanceof RemotePlayer);
		PlayerScore score = player.score;
		if (remote) {
			String leaderName = score.name;
			activity.runOnUiThread(new DeferredUiAction(this, R.dimen.remSelGameTop, R.string.msgRemSelGame, leaderName));
		}
		int gameOut;
		// The games that the leader has not played yet.
		LinkedList<GameType> sample = score.getUnplayedGames();
		int sampleSize = sample.size();
		// With two or fewer games left the choice may be forced: a single game, or AWARD1 first
		// among two.
		if (sampleSize <= 2) {
			GameType oneGame = sample.get(0);
			if ((sampleSize <= 1) || (oneGame == GameType.AWARD1)) {
				// A forced choice; the 0x100 flag keeps it out of the log.
				gameOut = oneGame.ordinal() | 0x100;
			}
			else {
				// Any other case, even with two games left, asks the player.
				gameOut = player.getGameType(sample).ordinal();
			}
		}
		else {
			gameOut = player.getGameType(sample).ordinal();
		}
		// The mask removes the flag bit and leaves the game type ordinal.
		int ruleSerial = gameOut & 0xff;
		GameType[] types = GameType.values();
		GameType config = (ruleSerial >= 0 && ruleSerial < types.length ? types[ruleSerial] : null);
		VoiceClient logger = this.logger;
		if ((logger != null) && ((gameOut & 0x100) == 0) && !remote) {
			// Remote choices and forced choices are not logged.
			logger.sendCommand(32, pick, config.ordinal());
		}
		game.pendingEvent = config.createRule(game.host);
		game.finished = true;
		releaseListeners();
	}

}
