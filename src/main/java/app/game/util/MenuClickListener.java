/*
 * Click listener for the main menu: mode 0 maps a clicked view to a menu item number, any other
 * mode maps it to a language number.
 */
package app.game.util;

import android.view.View;

import com.calnozo.kingsolo.MMenuActivity;

public final class MenuClickListener
        implements View.OnClickListener {

    public final MMenuActivity activity;
    public final int mode;

    public final void onClick(final View v) {
        switch (mode) {
            case 0: {
                final int viewId = v.getId();
                int itemId = 0;
                // Tries item numbers 1 to 7 against MenuUtils.menuItemId; a view matching none
                // leaves itemId at 0, which still goes to handleMenuAction.
                final int[] itemIds = MenuUtils.copyIds(7);
                for (final int mItemId : itemIds) {
                    if (MenuUtils.menuItemId(mItemId) == viewId) {
                        itemId = mItemId;
                        break;
                    }
                }
                activity.handleMenuAction(itemId);
                break;
            }
            default: {
                final MMenuActivity activity = this.activity;
                // Language clicks are ignored while the menu is disabled; numbers 1 to 4 are
                // checked against MenuUtils.flagId, and a view with no match switches nothing.
                if (activity.menuEnabled) {
                    final int viewId = v.getId();
                    int langId = 0;
                    final int[] langIds = MenuUtils.copyIds(4);
                    for (final int mLangId : langIds) {
                        if (MenuUtils.flagId(mLangId) == viewId) {
                            langId = mLangId;
                            break;
                        }
                    }
                    if (langId != 0) {
                        activity.switchLanguage(langId);
                    }
                }
            }
        }
    }

    public MenuClickListener(final MMenuActivity activity, final int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }

}
