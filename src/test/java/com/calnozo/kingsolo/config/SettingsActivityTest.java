/*
 * Drives the settings screen from the main menu under Robolectric and checks what it keeps.
 * fromMenu builds the menu, clicks an item and returns the intent it started. Each test builds the
 * started screen and its pickers itself and hands their results back with receiveResult, because
 * activities built this way are not linked. The first test changes four settings, checks the
 * result intent, the broadcast and the menu's redrawn background, then reloads Settings from
 * storage. The second closes everything unchanged and expects canceled results and no
 * Features.dat.
 */
package com.calnozo.kingsolo.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.game.settings.Settings;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Runs the tasks queued on the paused main looper, such as a spinner's selection callback, so
     * their effects can be asserted.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a back key-down straight to onKeyDown; the return value tells whether the activity
     * handled it, and the tests assert that it did.
     */
    static boolean back(Activity a) {
        return a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Set by each fromMenu call; the first test later uses it to deliver the settings broadcast to
     * the menu and to pause and resume it.
     */
    static ActivityController<MMenuActivity> menuCtl;

    /** The intent that a click on the menu item starts. */
    static Intent fromMenu(int itemId) {
        menuCtl = Robolectric.buildActivity(MMenuActivity.class).setup();
        MMenuActivity menu = menuCtl.get();
        // Lets the tasks posted during setup run before the item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(itemId).performClick();
        // Robolectric hands a receiver registered on an activity its base context, which the
        // menu's receiver cannot take for the menu: the test delivers to it as Android does.
        menu.unregisterReceiver(MMenuActivity.receiver);
        // The started intent is only recorded, not launched, so the caller builds the target
        // activity from it.
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * From the menu: each tab shows its rows; a checkbox, a spinner value, the board colour
     * (palette, hex field) and the card back are kept in Features.dat once the screen is closed.
     */
    @Test
    public void changesAreSavedWhenTheScreenCloses() {
        Intent intent = fromMenu(R.id.mmStngs);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity stngs = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        KingSolo app = (KingSolo) stngs.getApplication();
        Settings settings = app.settings;

        // Each entry of activeTabs is an int array whose element 0 is the tab's radio button and
        // element 2 its page. Clicking a tab must leave only its own page VISIBLE and every other
        // page INVISIBLE, and its label must not be empty.
        for (int[] tab : stngs.activeTabs) {
            stngs.findViewById(tab[0]).performClick();
            for (int[] other : stngs.activeTabs)
                assertEquals(other == tab ? View.VISIBLE : View.INVISIBLE, stngs.findViewById(other[2]).getVisibility());
            assertTrue(((RadioButton) stngs.findViewById(tab[0])).getText().length() > 0);
        }
        stngs.findViewById(R.id.stntbOpts).performClick();
        CheckBox autoPlay = (CheckBox) stngs.findViewById(R.id.setAutoPlay);
        assertEquals(stngs.getString(R.string.setAutoPlay), autoPlay.getText().toString());
        // One click turns the checkbox on, and the change is written to the shared Settings at
        // once, before the screen closes.
        autoPlay.performClick();
        assertTrue(settings.autoPlay.getBooleanValue());

        // The spinner sits in the row whose view id is held in settings.rankOrder.sortOrder;
        // R.id.value names the control inside a row, and the board colour swatch below is found
        // the same way.
        Spinner rankOrder = (Spinner) stngs.findViewById(settings.rankOrder.sortOrder).findViewById(R.id.value);
        rankOrder.setSelection(2);
        // setSelection delivers its listener call through the main looper, so the setting only
        // reads 2 after idling.
        idle();
        assertEquals(2, settings.rankOrder.getIntValue());

        // board colour: the picker writes the colour live; a malformed hex value is left unapplied
        stngs.findViewById(R.id.setBrdCol).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(stngs).getNextStartedActivityForResult();
        // 667 is the request code the settings screen uses for the colour picker; the card-back
        // picker below is started with 665.
        assertEquals(667, pick.requestCode);
        ColourPickActivity colours = Robolectric.buildActivity(ColourPickActivity.class, pick.intent).setup().get();
        // A full six-digit hex value is applied to the setting as it is typed, so 336699 gives
        // 0x336699, while the five-digit 33669 leaves that value as it was.
        colours.hexInput.setText("336699");
        assertEquals(0x336699, settings.boardColour.getIntValue());
        colours.hexInput.setText("33669");
        assertEquals(0x336699, settings.boardColour.getIntValue());
        // When the field loses focus it is reset to the hex of the applied colour, so the
        // incomplete text becomes 336699 again.
        colours.focusHandler.onFocusChange(colours.hexInput, false);
        assertEquals("336699", colours.hexInput.getText().toString());
        // Text with non-hex characters is not taken into the field, so it still reads 336699.
        colours.hexInput.setText("3366ZZ");
        assertEquals("336699", colours.hexInput.getText().toString());
        // Moving the palette changes the colour and rewrites the field with formatHex of the new
        // value, which the later checks compare against.
        colours.palette.shiftColor(30f, 0f);
        int picked = settings.boardColour.getIntValue();
        assertNotEquals(0x336699, picked);
        assertEquals(ColourPickActivity.formatHex(picked), colours.hexInput.getText().toString());
        // Back after a change ends the picker with RESULT_OK; the unchanged case in the second
        // test gets RESULT_CANCELED.
        assertTrue(back(colours));
        assertEquals(Activity.RESULT_OK, shadowOf(colours).getResultCode());
        shadowOf(stngs).receiveResult(pick.intent, Activity.RESULT_OK, null);
        View swatch = stngs.findViewById(R.id.setBrdCol).findViewById(R.id.value);
        // The swatch's background must match settings.boardColour() once the settings screen has
        // the picker's result.
        assertEquals(settings.boardColour(), ((ColorDrawable) swatch.getBackground()).getColor());

        // card back: a tap on another back picks it and closes the picker
        stngs.findViewById(R.id.setCrdBack).performClick();
        ShadowActivity.IntentForResult backs = shadowOf(stngs).getNextStartedActivityForResult();
        assertEquals(665, backs.requestCode);
        CardBackPickActivity backPick = Robolectric.buildActivity(CardBackPickActivity.class, backs.intent).setup().get();
        // Card backs in the picker's content carry their index as a view tag. Tag 5 is not the
        // selected back, so the click changes the setting and closes the picker.
        View item = ((android.view.ViewGroup) backPick.findViewById(R.id.content)).findViewWithTag(5);
        item.performClick();
        assertTrue(backPick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(backPick).getResultCode());
        assertEquals(5, settings.cardBack.getIntValue());
        shadowOf(stngs).receiveResult(backs.intent, Activity.RESULT_OK, null);

        // Closing settings after changes returns RESULT_OK with SettingsChanged set, and a
        // STNGS_MODIFIED broadcast goes out through the application.
        assertTrue(back(stngs));
        assertEquals(Activity.RESULT_OK, shadowOf(stngs).getResultCode());
        assertTrue(shadowOf(stngs).getResultIntent().getBooleanExtra("com.calnozo.kingsolo.SettingsChanged", false));
        boolean broadcast = false;
        // Robolectric only records the broadcast. It is handed to the menu's receiver with the
        // menu itself as context, which is why fromMenu unregistered that receiver.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if ("com.calnozo.kingsolo.action.STNGS_MODIFIED".equals(i.getAction())) {
                broadcast = true;
                MMenuActivity.receiver.onReceive(menuCtl.get(), i);
            }
        assertTrue(broadcast);
        // the menu, back on top, shows the new board colour
        menuCtl.pause().resume();
        LayerDrawable bg = (LayerDrawable) menuCtl.get().findViewById(R.id.mmenu_page).getBackground();
        // The first gradient colour keeps the picked RGB and replaces the alpha with 0x44. Since &
        // binds before |, a colour of 0x336699 would give 0x44336699.
        assertEquals(picked & 0xffffff | 0x44000000, ((GradientDrawable) bg.getDrawable(1)).getColors()[0]);

        // A fresh load from the app's storage shows that all four changes were written out, not
        // only held in memory.
        Settings saved = Settings.load(app);
        assertTrue(saved.autoPlay.getBooleanValue());
        assertEquals(2, saved.rankOrder.getIntValue());
        assertEquals(picked, saved.boardColour.getIntValue());
        assertEquals(5, saved.cardBack.getIntValue());
    }

    /** Screens closed without a change return no change and write no file. */
    @Test
    public void unchangedScreensReturnCanceled() {
        SettingsActivity stngs = Robolectric.buildActivity(SettingsActivity.class, fromMenu(R.id.mmStngs)).setup().get();
        stngs.findViewById(R.id.setBrdCol).performClick();
        ColourPickActivity colours = Robolectric.buildActivity(ColourPickActivity.class, shadowOf(stngs).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(back(colours));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(colours).getResultCode());
        stngs.findViewById(R.id.setCrdBack).performClick();
        CardBackPickActivity backPick = Robolectric.buildActivity(CardBackPickActivity.class, shadowOf(stngs).getNextStartedActivityForResult().intent).setup().get();
        // selectedView is the back already chosen; tapping it closes the picker, but with
        // RESULT_CANCELED since nothing changed.
        backPick.selectedView.performClick();
        assertTrue(backPick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backPick).getResultCode());
        assertTrue(back(stngs));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stngs).getResultCode());
        // With nothing changed, the settings file is never created in the app's files directory.
        assertFalse(java.util.Arrays.asList(stngs.fileList()).contains("Features.dat"));
    }
}
