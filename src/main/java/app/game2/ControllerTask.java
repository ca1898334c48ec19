/*
 * Performs one controller action chosen by mode: 0 removes the activity's extra view, 1 loads the
 * pending event's sounds, and any other mode posts message 7 to the controller's queue.
 */
package app.game2;

import android.os.Message;

public final class ControllerTask implements Runnable {

	public final int mode;
	public final TouchKeyController controller;

	public ControllerTask(TouchKeyController controller, int mode) {
		this.mode = mode;
		this.controller = controller;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			controller.activity.removeExtraView();
			break;
		case 1:
			// The announcement of the pending contract is played through the sound manager.
			controller.cardTheme.loadSounds(controller.state.pendingEvent.getSoundIds(controller.activity));
			break;
		default:
			controller.messageQueue.post(Message.obtain(null, 7, 0, 0));
			break;
		}
	}

}
