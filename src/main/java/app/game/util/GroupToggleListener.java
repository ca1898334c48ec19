/*
 * Click listener passing the clicked view, which must be a ViewGroup, to
 * MMenuActivity.toggleDetailsView.
 */
package app.game.util;

import android.view.View;
import android.view.ViewGroup;

import com.calnozo.kingsolo.MMenuActivity;

public final class GroupToggleListener
        implements View.OnClickListener {

    public final void onClick(final View v) {
        MMenuActivity.toggleDetailsView((ViewGroup) v);
    }

}
