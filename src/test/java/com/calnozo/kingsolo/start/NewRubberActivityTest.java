/*
 * Robolectric tests of the new-rubber setup screen, reached by clicking the menu's New item. Names
 * and player types are set in the screen's rows, apply starts GameActivity, and the choices are
 * read back through PlayerConfig.load to show they were stored. A choice of seat types that needs
 * a network app asks first, and the tweaks screen is opened for a result whose return refreshes
 * the setup's summary. select runs the looper after each spinner change so the selection callback
 * has fired before the next step.
 */
package com.calnozo.kingsolo.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.TweaksActivity;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.hand.PlayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.game.settings.TweakSet;
import app.restore2.PlayerConfig;

@RunWith(RobolectricTestRunner.class)
public class NewRubberActivityTest {

    /** The intent that a click on the menu item starts. */
    static Intent fromMenu(int itemId) {
        // A real menu is built and set up so the click goes through the menu's own handler.
        MMenuActivity menu = Robolectric.buildActivity(MMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(itemId).performClick();
        // Robolectric hands a receiver registered on an activity its base context, which the
        // menu's receiver cannot take for the menu: the menu stops listening here.
        menu.unregisterReceiver(MMenuActivity.receiver);
        // The intent the menu started, not yet run, so the test can build the target itself.
        return shadowOf(menu).getNextStartedActivity();
    }

    static NewRubberActivity openSetup() {
        Intent intent = fromMenu(R.id.mmNew);
        assertEquals(NewRubberActivity.class.getName(), intent.getComponent().getClassName());
        // Asserting the class first makes a wrong menu target fail here rather than later.
        return Robolectric.buildActivity(NewRubberActivity.class, intent).setup().get();
    }

    static void select(NewRubberActivity setup, int rowId, int position) {
        ((Spinner) setup.findViewById(rowId).findViewById(R.id.value)).setSelection(position);
        // Spinner selection callbacks are delivered through the main looper, so idling lets the
        // screen react.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** New game: the names and types chosen are kept in Players.dat and apply starts the game screen. */
    @Test
    public void applyStartsTheGameWithTheChosenPlayers() {
        NewRubberActivity setup = openSetup();
        ((EditText) setup.findViewById(R.id.ngLftName).findViewById(R.id.value)).setText("Lefty");
        ((EditText) setup.findViewById(R.id.ngHmName).findViewById(R.id.value)).setText("  ");
        // Position 0 on the right seat is later read back as NOVICE.
        select(setup, R.id.ngRgtType, 0);
        // a blank name shows as its seat's default in the dealer list
        Spinner dealer = (Spinner) setup.findViewById(R.id.ngStrtDlr).findViewById(R.id.value);
        // Position 0 in the dealer list is the home seat, position 1 the left seat.
        assertEquals(setup.getString(R.string.ngDfltHmName),
                ((TextView) dealer.getAdapter().getView(0, null, dealer)).getText().toString());
        assertEquals("Lefty", ((TextView) dealer.getAdapter().getView(1, null, dealer)).getText().toString());

        setup.findViewById(R.id.apply).performClick();
        Intent game = shadowOf(setup).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.hasExtra("com.calnozo.kingsolo.common.LcsType"));
        // Apply both starts the game and closes the setup screen.
        assertTrue(setup.isFinishing());
        PlayerConfig saved = PlayerConfig.load(setup);
        assertEquals("", saved.nameFields[0].value);
        assertEquals("Lefty", saved.nameFields[1].value);
        // The stored type is an index into the row's values array, so it is looked up to compare.
        assertEquals(PlayerType.NOVICE, ((PlayerType[]) saved.rightType.values)[saved.rightType.getIntValue()]);
        // Built from the same intent, the game shows the left seat's name at index 1 and the right
        // seat's type at index 2.
        GameActivity table = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        assertEquals("Lefty", table.game.state.players[1].score.name);
        assertEquals(PlayerType.NOVICE, table.game.state.players[2].playerType);
    }

    /** A remote seat with no network app asks first: no keeps the screen, yes plays average computer players. */
    @Test
    public void remoteSeatWithoutNetworkAppAsksForComputerPlayers() {
        NewRubberActivity setup = openSetup();
        select(setup, R.id.ngLftType, 3);
        // This pair of type choices leads to the network-app question on apply.
        select(setup, R.id.ngRgtType, 2);
        setup.findViewById(R.id.apply).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After "no" apply stays enabled and no game is started, so the user can change the seats.
        assertTrue(setup.findViewById(R.id.apply).isEnabled());
        assertNull(shadowOf(setup).getNextStartedActivity());

        setup.findViewById(R.id.apply).performClick();
        // "Yes" goes on to start the game with both seats stored as AVERAGE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent game = shadowOf(setup).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        PlayerConfig saved = PlayerConfig.load(setup);
        assertEquals(PlayerType.AVERAGE, ((PlayerType[]) saved.leftType.values)[saved.leftType.getIntValue()]);
        assertEquals(PlayerType.AVERAGE, ((PlayerType[]) saved.rightType.values)[saved.rightType.getIntValue()]);
    }

    /** A tweak changed in the tweaks screen is in Tweaks.dat and in the setup's summary. */
    @Test
    public void tweakChangeIsSavedAndSummarised() {
        NewRubberActivity setup = openSetup();
        // The summary is read before the change so a change in its text can be shown.
        String before = ((TextView) setup.tweaksRow).getText().toString();
        setup.findViewById(R.id.ngTweaks).performClick();
        ShadowActivity.IntentForResult open = shadowOf(setup).getNextStartedActivityForResult();
        // The tweaks screen is started for a result with request code 668.
        assertEquals(668, open.requestCode);
        TweaksActivity tweaks = Robolectric.buildActivity(TweaksActivity.class, open.intent).setup().get();
        ((CheckBox) tweaks.findViewById(R.id.twkNoScore)).performClick();
        // Back closes the tweaks screen; TweakSet.load below shows the change was saved by then.
        tweaks.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(tweaks.isFinishing());
        TweakSet saved = TweakSet.load(setup);
        assertTrue(saved.noScore.getBooleanValue());

        // Even a cancelled result makes the setup refresh its summary from the saved tweaks.
        shadowOf(setup).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        String after = ((TextView) setup.tweaksRow).getText().toString();
        assertNotEquals(before, after);
        // The summary matches what the loaded tweaks describe for the current resources.
        assertEquals(saved.describe(setup.getResources()), after);
    }
}
