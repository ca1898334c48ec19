/*
 * Sends results from the game's menu and settings activities back to the game controller. For
 * request 222, the item index in an OK result picks a menu id, and that id selects one action:
 * scores, settings (launched through ActivityLaunchTask with request 666 and this handler),
 * stepping back, skipping music, info, saving, sharing or a voice message. An OK result for 666
 * whose settings changed asks the controller to quit. Every call ends by posting message 7 to the
 * controller's queue.
 */
package app.game.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import app.game.log.VoiceClient;
import app.game.util.MenuUtils;
import app.game.view.TableRenderer;
import app.game2.TouchKeyController;
import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.info.InfoActivity;

//Used to handle results from the menu-related activities 
public final class MenuResultHandler implements ActivityResultHandler {

	public TouchKeyController controller;
	public VoiceClient menuHandler;

	public GameActivity activity;

	@Override
	public final void handleActivityResult(int requestCode, int resultCode,
			Intent data) {

		if (requestCode == 222) {
			// Menu items
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// A missing extra gives -1. Like any index outside the eight ids, it yields
					// menu id 0, so the switch is skipped.
					int actionId = data.getIntExtra("com.calnozo.kingsolo.ItmCmd", -1);
					int[] menuIds = MenuUtils.copyIds(8);
					int menuId;
					if (actionId >= 0 && actionId < menuIds.length)
						menuId = menuIds[actionId];
					else
						menuId = 0;

					if (menuId != 0) {
						switch (MenuUtils.toZeroBased(menuId)) {
						case 0:

							controller.showScores(null); // pass a null source menu

							break;
						case 1: {
							// Settings open only while the round thread runs, the same
							// check the launch task repeats.
							if (controller.worker.isAlive()) {
								Bundle state = new Bundle();
								state.putBoolean("com.calnozo.kingsolo.InsideGame", true);

								KingSolo app = (KingSolo) activity.getApplication();
								app.dismissStartingToast(activity, R.string.msgStrtStng);
								activity.runOnUiThread(new ActivityLaunchTask(
										activity, 666,
										SettingsActivity.class, state,
										this));
							}

						}
							break;
						case 2: {
							// While the queue is running, the step back is deferred by marking the
							// controller dirty.
							if (controller.isQueueRunning())
								controller.dirty = true;
							else {
								TableRenderer board = controller.board;
								// When the board has focus, it moves its focus back by one instead
								// of changing the trick.
								if (board.hasFocus())
									board.moveFocus(-1);
								else
									controller.goToPreviousTrick();
							}

						}
							break;
						case 3: {
							if (activity.musicPlaylist != null) {
								// Skipping does nothing while the music is off (set 1).
								if (activity.session.musicSetIndex() != 1)
									activity.musicPlaylist.next();
							}
						}
							break;
						case 4: {
							KingSolo app = (KingSolo) activity.getApplication();
							app.dismissStartingToast(activity, R.string.msgStrtInfo);

							Intent intent = new Intent(activity, InfoActivity.class)
									.putExtra("com.calnozo.kingsolo.InsideGame", true);
							activity.startActivity(intent);
						}
							break;
						case 5:
							// Locking the controller keeps the suspended check and the save
							// request or post consistent for other threads that lock it.
							synchronized (controller) {
								// While suspended, the save is flagged for later instead of being
								// posted as message 8.
								if (controller.suspended)
									controller.saveRequested = true;
								else
									controller.messageQueue.post(Message.obtain(null, 8));
							}
							break;
						case 6:
							controller.shareGameText();
							break;
						case 7: {
							VoiceClient svc = menuHandler;
							svc.send(Message.obtain(null, svc.voiceOn ? 41 : 40));
						}
							break;
						default:
							break;
						}
					}
				}

			}
		} else if (requestCode == 666 && resultCode == Activity.RESULT_OK){
			
            if ((data != null) && data.getBooleanExtra("com.calnozo.kingsolo.SettingsChanged", false)){

            	controller.requestQuit();
            }
		}	
		
		// Posted after every result, including cancelled ones and unknown request codes.
		Message msg = Message.obtain(null, 7, 0, 0);
        controller.messageQueue.post(msg);
    }

}
