/*
 * Runs one fixed behaviour per listener, chosen by the action code given at construction. Action 0
 * forwards the click to the value view of another row. Actions 1 and the default copy the screen's
 * intent extras into the picker they start and wait for a result. Action 2 changes settings
 * directly and hides the clicked view. Action 3 chooses a permission from the clicked view's id
 * and asks for it through reflection.
 */
package app.game.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.config.setting.BooleanSetting;
import app.config.setting.Setting;
import app.game.config.StoragePermissions;
import app.game.toast.StyledToast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.CardBackPickActivity;
import com.calnozo.kingsolo.config.ColourPickActivity;
import com.calnozo.kingsolo.config.SettingsActivity;

/**
 * Click listener for the settings list. The action selects the behaviour: 0 clicks the value
 * of the tagged setting's row, 1 starts the colour picker, 2 reveals the hidden toggles,
 * 3 requests a permission, any other starts the card back picker.
 */
public final class SettingsClickListener implements View.OnClickListener {

    public final int action;
    public final SettingsActivity activity;

    public SettingsClickListener(final SettingsActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        final SettingsActivity activity = this.activity;
        switch (action) {
            // The view's tag must be a Setting whose sortOrder is the id of a row that contains
            // R.id.value, because that row's value view receives the click.
            case 0: {
                ((ViewGroup)activity.findViewById(((Setting)view.getTag()).sortOrder)).findViewById(R.id.value).performClick();
                return;
            }
            case 1: {
                activity.app.dismissStartingToast(activity, R.string.msgStrtColPick);
                final Intent colourPick = new Intent(activity, ColourPickActivity.class);
                colourPick.putExtras(activity.getIntent()); // pass this activity's extras on
                // The request codes 667 here and 665 below tell the two pickers' results apart
                // when they return to the activity.
                activity.startActivityForResult(colourPick, 667);
                return;
            }
            case 2: {
                StyledToast.makeText(activity, R.string.msgShowAll, Toast.LENGTH_LONG).show();
                for (final BooleanSetting r : activity.settings.hiddenToggles)
                    r.setValue(true);
                // The activity is flagged as modified because the toggles change without going
                // through their controls. Hiding the view means this action can be clicked only
                // once.
                activity.settingsModified = true;
                view.setVisibility(View.GONE);
                return;
            }
            case 3: {
                final String perm;
                // A click on the R.id.descr view asks for the storage permission; any other view
                // asks for coarse location.
                if (view.getId() == R.id.descr) {
                    final Resources resources = activity.resources;
                    perm = StoragePermissions.storagePermission;
                } else {
                    perm = "android.permission.ACCESS_COARSE_LOCATION";
                }
                final String[] perms = { perm };
                // requestPermissions is looked up by reflection; failures are ignored
                try {
                    // Looking the method up by reflection keeps this working where Activity has no
                    // requestPermissions; any exception is dropped, so the click then does
                    // nothing. The request code is 0.
                    Activity.class.getMethod("requestPermissions", String[].class, int.class).invoke(activity, perms, 0);
                } catch (final Exception e) {
                }
                return;
            }
            default: {
                activity.app.dismissStartingToast(activity, R.string.msgStrtCardBackPick);
                final Intent cardBackPick = new Intent(activity, CardBackPickActivity.class);
                cardBackPick.putExtras(activity.getIntent()); // pass this activity's extras on
                activity.startActivityForResult(cardBackPick, 665);
                return;
            }
        }
    }
}
