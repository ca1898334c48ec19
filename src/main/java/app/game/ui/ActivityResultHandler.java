package app.game.ui;

import android.content.Intent;

//Used to handle results from menu-related activities 
public interface ActivityResultHandler {

	/**
	 * requestCode is the code passed when the child activity was started.
	 */
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data); 

}
