/*
 * Callback taking a view and two int root coordinates.
 */
package app.game.toast;

import android.view.View;

public interface ViewCallback {
    void accept(final View v, final int rootX, final int rootY);
}
