package app.game2;

import android.os.Message;

/**
 * Runnable whose mode selects one controller action.
 */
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
			controller.activity.addSaveView();
			break;
		case 1:
			// The card style is resolved against the activity before the theme applies it.
			controller.cardTheme.apply(controller.state.cardStyle.resolve(controller.activity));
			break;
		default:
			// Any other mode sends message 7, the same one sent after each menu result.
			controller.worker.sendMessage(Message.obtain(null, 7, 0, 0));
			break;
		}
	}

}
