/*
 * Long-click listener whose mode picks the behaviour: 0 toggles a details view, any other value
 * runs the same item lookup as a menu click and returns handleMenuAction's result.
 */
package app.game.util;

import android.view.View;
import android.view.ViewGroup;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;

public final class MenuLongClickListener
        implements View.OnLongClickListener {

    public final MMenuActivity activity;
    public final int mode;

    public final boolean onLongClick(View v) {
        switch (mode) {
            case 0: {
                final MMenuActivity activity = this.activity;
                // Returning false while the menu is disabled leaves the long press unconsumed;
                // otherwise the loop climbs parents to the view with id mm_fter, which must
                // enclose the pressed view.
                if (!activity.menuEnabled) return false;
                while (v.getId() != R.id.mm_fter) {
                    v = (View) v.getParent();
                }
                MMenuActivity.toggleDetailsView((ViewGroup) v);
                return true;
            }
            default: {
                final int viewId = v.getId();
                int itemId = 0;
                final int[] itemIds = MenuUtils.copyIds(7);
                for (final int mItemId : itemIds) {
                    if (MenuUtils.menuItemId(mItemId) == viewId) {
                        itemId = mItemId;
                        break;
                    }
                }
                return activity.handleMenuAction(itemId);
            }
        }
    }

    public MenuLongClickListener(final MMenuActivity activity, final int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

}
