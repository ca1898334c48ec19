package app.game.toast;

import android.view.View;

/**
 * Told of each colour a picker view (palette or gradient) selects.
 */
public interface ColorChangeListener {
    /**
     * view tells which picker sent the colour when one listener serves several.
     */
    void onColourChanged(View view, int colour);
}
