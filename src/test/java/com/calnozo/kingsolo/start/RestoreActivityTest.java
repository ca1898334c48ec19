/*
 * Robolectric test of the saved-games screen. save writes a three-seat game in its new-deal phase
 * through SaveManager, with only the left seat's name, type, start time and round varying, so each
 * save can be told apart. The test opens the list from the menu, checks rows, colours and details,
 * deletes by long press, sorts by the column headers, and checks LIST_MODIFIED broadcasts and
 * files removed. Once one save is left, the menu's Saved item starts GameActivity directly with
 * that file's name.
 */
package com.calnozo.kingsolo.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.hand.PlayerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import app.game.players.GameHand;
import app.game.settings.TweakSet;
import app.game.view.PileLayout;
import app.game2.GamePhase;
import app.game2.GameState;
import app.restore.RestoreAdapter;
import app.restore.SaveManager;
import app.restore.SaveSummary;

@RunWith(RobolectricTestRunner.class)
public class RestoreActivityTest {

    /** The intent that a click on the menu item starts. */
    static Intent fromMenu(int itemId) {
        MMenuActivity menu = Robolectric.buildActivity(MMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(itemId).performClick();
        // Robolectric hands a receiver registered on an activity its base context, which the
        // menu's receiver cannot take for the menu: the menu stops listening here.
        menu.unregisterReceiver(MMenuActivity.receiver);
        return shadowOf(menu).getNextStartedActivity();
    }

    /** A game in its new-deal phase, saved through the program's SaveManager. */
    static void save(Activity activity, String fileName, String left, long started, int round, PlayerType leftType) {
        // Default tweaks for every save.
        GameState game = new GameState(new TweakSet(), null, 1);
        // Seats are home, left, right; only the left seat's type and name come from the caller.
        PlayerType[] types = { PlayerType.HUMAN, leftType, PlayerType.SMART };
        String[] names = { "Me", left, "Right" };
        game.players = new GameHand[types.length];
        for (int i = 0; i < types.length; i++)
            game.players[i] = game.createPlayer(types[i], types[i], names[i], PileLayout.PILE_TYPES[i]);
        game.phase = GamePhase.NEWDEAL;
        // The handler is picked by the phase's ordinal so it matches NEWDEAL.
        game.phaseHandler = game.handlers[game.phase.ordinal()];
        // The name is built from the players, which is why a row's first line contains the left
        // name, such as "Cid".
        game.name = game.describePlayers(activity.getResources());
        game.startTime = started;
        game.roundIndex = round;
        game.dealIndex = 0;
        new SaveManager(activity).saveGame(fileName, game);
    }

    static String[] order(RestoreActivity restore) {
        // order lists file names in the adapter's current order, so it shows the effect of each
        // sort or delete.
        RestoreAdapter adapter = (RestoreAdapter) restore.list.getAdapter();
        String[] files = new String[adapter.getCount()];
        for (int i = 0; i < files.length; i++) files[i] = ((SaveSummary) adapter.getItem(i)).fileName;
        return files;
    }

    static int listModified(Activity activity) {
        int count = 0;
        // Counts every LIST_MODIFIED broadcast sent by the application so far.
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents())
            if ("com.calnozo.kingsolo.action.LIST_MODIFIED".equals(sent.getAction())) count++;
        return count;
    }

    /** Several saves open the list (players, dates, round); the headers sort it; a long press deletes; one save left resumes from the menu. */
    @Test
    public void savedGamesListSortDeleteAndResume() {
        // A bare activity serves as the context for saving before any list screen exists.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        long now = System.currentTimeMillis();
        // Start times: G3 newest (now - 100000), then G2, G1, and G4 oldest (now - 400000); rounds
        // are 2, 0, 1 and 0.
        save(activity, "G1.sav", "Ann", now - 300000, 2, PlayerType.AVERAGE);
        save(activity, "G2.sav", "Bob", now - 200000, 0, PlayerType.AVERAGE);
        save(activity, "G3.sav", "Cid", now - 100000, 1, PlayerType.AVERAGE);
        // The remote left seat makes G4 the one network game.
        save(activity, "G4.sav", "Net", now - 400000, 0, PlayerType.REMOTE);

        Intent intent = fromMenu(R.id.mmSaved);
        assertEquals(RestoreActivity.class.getName(), intent.getComponent().getClassName());
        RestoreActivity restore = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
        ListView list = restore.list;
        RestoreAdapter adapter = (RestoreAdapter) list.getAdapter();
        assertEquals(4, adapter.getCount());
        // a save with a remote seat is a network game, shown in the highlight colour
        for (int i = 0; i < 4; i++) {
            SaveSummary item = (SaveSummary) adapter.getItem(i);
            // netGame is set for G4 alone.
            assertEquals(item.fileName.equals("G4.sav"), item.netGame);
            int colour = ((TextView) adapter.getView(i, null, list).findViewById(R.id.row1)).getCurrentTextColor();
            assertEquals(item.netGame ? adapter.highlightColor : adapter.defaultColor, colour);
        }
        // The first order is not pinned, so G4's position is looked up before the long press.
        int net = Arrays.asList(order(restore)).indexOf("G4.sav");
        list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(net, null, list), net, net);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the delete drops G4, leaving 3.
        assertEquals(3, adapter.getCount());
        View row = adapter.getView(Arrays.asList(order(restore)).indexOf("G3.sav"), null, list);
        assertTrue(((TextView) row.findViewById(R.id.row1)).getText().toString().contains("Cid"));
        assertTrue(((TextView) row.findViewById(R.id.started)).getText().length() > 0);
        assertTrue(((TextView) row.findViewById(R.id.saved)).getText().length() > 0);
        assertTrue(((TextView) row.findViewById(R.id.dtls)).getText().toString()
                .contains(restore.getString(R.string.rstrDtls, 2, 1)));

        // newest first; another header keeps the direction, the same header turns it round
        restore.findViewById(R.id.started).performClick();
        // Newest start first: G3, G2, G1.
        assertEquals(Arrays.asList("G3.sav", "G2.sav", "G1.sav"), Arrays.asList(order(restore)));
        restore.findViewById(R.id.started).performClick();
        assertEquals(Arrays.asList("G1.sav", "G2.sav", "G3.sav"), Arrays.asList(order(restore)));
        restore.findViewById(R.id.saved).performClick();
        // Saved times follow the save calls, so ascending by save time keeps G1, G2, G3.
        assertEquals(Arrays.asList("G1.sav", "G2.sav", "G3.sav"), Arrays.asList(order(restore)));
        restore.findViewById(R.id.dtls).performClick();
        // Ascending by round: G2 (0), G3 (1), G1 (2).
        assertEquals(Arrays.asList("G2.sav", "G3.sav", "G1.sav"), Arrays.asList(order(restore)));

        int told = listModified(restore);
        for (int left = 2; left >= 1; left--) {
            // Deletes the top row twice: G2, then G3, so G1 remains with counts 2 and then 1.
            list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(0, null, list), 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, adapter.getCount());
        }
        assertEquals(Arrays.asList("G1.sav"), Arrays.asList(order(restore)));
        // Each delete sends LIST_MODIFIED, so the count grows.
        assertTrue(listModified(restore) > told);
        assertFalse(Arrays.asList(activity.fileList()).contains("G2.sav"));
        assertFalse(Arrays.asList(activity.fileList()).contains("G3.sav"));

        list.getOnItemClickListener().onItemClick(list, adapter.getView(0, null, list), 0, 0);
        Intent resume = shadowOf(restore).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), resume.getComponent().getClassName());
        assertEquals("G1.sav", resume.getStringExtra("com.calnozo.kingsolo.common.FileName"));
        // Resuming starts the game with the file name and closes the list.
        assertTrue(restore.isFinishing());

        Intent single = fromMenu(R.id.mmSaved);
        // With one save left the menu skips the list and starts the game with that save.
        assertEquals(GameActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("G1.sav", single.getStringExtra("com.calnozo.kingsolo.common.FileName"));
    }
}
