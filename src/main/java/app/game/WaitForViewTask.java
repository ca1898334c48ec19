package app.game;

import app.game.log.VoiceClient;
import app.game.view.TableRenderer;
import app.game2.GameState;

import com.calnozo.common.widget.PCBoardView;

/**
 * Waits until the board view is ready to draw.
 *
 *
 */
public final class WaitForViewTask extends BaseGameTask {

	/**
	 * Constructor.
	 */
	public WaitForViewTask(GameState game) {
		super(game);
	}

	/* (non-Javadoc)
	 * @see app.game.BaseGameTask#execute()
	 */
	@Override
	public void execute() {
		prepareTask();
		// if the view is not ready, wait until it is
		TableRenderer table = this.table;
		// Polls every 200 ms until the renderer has a positive center, i.e. the view has been
		// measured.
		while (table.centerX <= 0 || table.centerY <= 0) {
			table.controller.scheduleDelayedMessage(200);
		}
		// do a first update
		table.boardView.postInvalidate();
		// wait for a backing surface
		while (true) {
			PCBoardView view = table.boardView;
			boolean ready;
			// surfaceReady is read under the view's lock, which it shares with other threads.
			synchronized (view) {
				ready = !view.isScreenSizeChanging();
			}
			if (ready) {
				break;
			}
			// Polls every 20 ms until a drawing surface exists; there is no timeout.
			table.controller.scheduleDelayedMessage(20);
		}
		// wait for the logger if any
		VoiceClient logger = this.logger;
		if (logger != null) {
			logger.waitForReady();
		}
		// clean up
		releaseListeners();
		return;
	}

}
