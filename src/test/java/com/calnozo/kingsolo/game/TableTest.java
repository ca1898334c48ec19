/*
 * Runs the game screen in its demo game with the round thread live. It checks the drawn table, the
 * in-game menu and its items, music after a settings change, the achievement popup, and a race in
 * a human seat's card pick. run drives the round thread, which waits on the monitor of
 * messageQueue.messages, by advancing the main looper's clock and notifying that monitor. Results
 * of started activities are built and handed back by hand through choose or receiveResult. Pixels
 * are read from the board view's front buffer under the view's monitor.
 */
package com.calnozo.kingsolo.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ai.GameTables;
import app.anim.MusicController;
import app.anim.TestMediaStore;
import app.anim.TrackInfo;
import app.game.config.StoragePermissions;
import app.game.PanelBuilder;
import app.game.players.GameHand;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;
import app.game2.GameLoop;
import app.game2.GamePhase;
import app.game2.GameState;
import app.scoring.Achiev;
import app.solvirio.HumanTable;
import app.solvirio.TouchHandler;
import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerType;
import com.calnozo.kingsolo.info.InfoActivity;

/** The game screen's table and its menu, in the demo game that the app-id check leaves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableTest {

    /** The app starts at its menu; the new-game screen then starts the game screen so. */
    private static ActivityController<GameActivity> start(boolean quick) {
        // The menu is set up first, as at app start, and the game screen is then built from the
        // intent the new-game screen would send.
        Robolectric.buildActivity(MMenuActivity.class).setup();
        KingSolo app = (KingSolo) RuntimeEnvironment.getApplication();
        if (quick) {
            // Both animation settings are set to 3, as RubberTest also does, so the waits below
            // need fewer clock steps.
            app.settings.animDeal.setIntValue(3);
            app.settings.animPlay.setIntValue(3);
        }
        Intent intent = new Intent(app, GameActivity.class).putExtra("com.calnozo.kingsolo.common.LcsType", 0);
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    /** Advances the clock that the round thread waits on until the condition holds. */
    private static void run(GameActivity act, BooleanSupplier done) throws InterruptedException {
        GameLoop loop = act.game.messageQueue;
        // A two-minute wall-clock limit turns a stuck game into a failure instead of a hang.
        long end = System.currentTimeMillis() + 120_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each pass moves virtual time by 50 ms and runs the UI tasks due by then. The notify
            // wakes the round thread so it rechecks the clock, and the short sleep gives that
            // thread a chance to run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            synchronized (loop.messages) {
                loop.messages.notifyAll();
            }
            Thread.sleep(1);
        }
    }

    private static int frontPixel(GameActivity act, float x, float y) {
        PCBoardView view = act.boardView;
        // Locked on the view so frontIndex and the buffer it selects are read together; the PNG
        // dump below holds the same monitor.
        synchronized (view) {
            return view.buffers[view.frontIndex].getPixel((int) x, (int) y);
        }
    }

    private static int middle(Bitmap b) {
        // The centre pixel stands for a card image; a board pixel equal to it is taken to mean
        // that card is drawn there.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void drawsTheTableAnewAsEachCardIsPlayed() throws Exception {
        GameActivity act = start(false).get();
        GameState game = act.game.state;
        TableRenderer board = act.game.board;
        for (int k = 1; k <= 3; k++) {
            final int n = k;
            run(act, () -> game.discardPile.size() >= n);
            // the card lies before the seat that played it, and that seat's hand shows its cards
            GameHand seat = game.players[(game.partner + n - 1) % 3];
            PlayingCard card = game.discardPile.get(n - 1);
            PileLayout l = seat.state;
            // The played card is expected at the seat's pile start point, and one of the seat's
            // remaining cards at its base point.
            run(act, () -> frontPixel(act, l.startX, l.startY) == middle(board.cardImages.getCard(card)));
            run(act, () -> {
                for (Object c : seat.getCards())
                    if (frontPixel(act, l.baseX, l.baseY) == middle(board.cardImages.getCard((PlayingCard) c))) return true;
                return false;
            });
            // After the second card, the front buffer is written to target/table.png so the table
            // can be looked at.
            if (n == 2) {
                PCBoardView view = act.boardView;
                try (FileOutputStream out = new FileOutputStream("target/table.png")) {
                    synchronized (view) {
                        view.buffers[view.frontIndex].compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            }
        }
        // By then the board has set its menu button bounds and a label bitmap for every avatar.
        assertNotNull(act.game.menuBounds);
        for (Bitmap label : board.avatarBitmaps) assertNotNull(label);
    }

    /** Waits until the thread is in that state, at that method. */
    private static void await(Thread t, Thread.State state, String method) throws InterruptedException {
        // Polls each millisecond for up to 10 seconds, matching both the thread's state and the
        // method on top of its stack, so a test can hold another thread at a known point.
        for (long end = System.currentTimeMillis() + 10_000; ; Thread.sleep(1)) {
            StackTraceElement[] stack = t.getStackTrace();
            if (t.getState() == state && stack.length > 0 && stack[0].getMethodName().equals(method)) return;
            assertTrue("reached " + method, System.currentTimeMillis() < end);
        }
    }

    /** A card confirmed just as a person's pick is about to wait again ends the pick, so the round goes on. */
    @Test
    public void confirmAsThePickWaitsAgainEndsThePick() throws Exception {
        Robolectric.buildActivity(MMenuActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("com.calnozo.kingsolo.common.LcsType", 0);
        // Only created: the test builds its own human seat and runs that seat's pick on a thread
        // it starts itself.
        GameActivity act = Robolectric.buildActivity(GameActivity.class, intent).create().get();
        GameState game = act.game.state;
        PileLayout pile = new PileLayout();
        pile.bounds = new RectF();
        // A human seat on an empty pile layout, holding the card added below, with a NOHEARTS rule
        // as the pending event, so the pick has index 0 to choose.
        HumanTable seat = (HumanTable) game.createPlayer(PlayerType.HUMAN, PlayerType.HUMAN, "Me", pile);
        seat.handleInput(act, act.game.board, act.game);
        seat.addCard(PlayingCard.of(0, 3));
        game.pendingEvent = GameType.NOHEARTS.createRule(game.host);
        TouchHandler picker = seat.touchHandler;
        GameLoop loop = act.game.messageQueue;
        // -2 shows that the pick has not returned; the expected answer is index 0.
        int[] picked = {-2};
        Thread round = new Thread(() -> picked[0] = picker.pickCard(game.getPileFor(GamePhase.DISCARD), 0));
        // holds the loop's lock for the test, and confirms the card within it when told to
        CountDownLatch held = new CountDownLatch(1);
        SynchronousQueue<Boolean> confirmHere = new SynchronousQueue<>();
        // Holds the loop's monitor until told whether to confirm; held signals once that monitor
        // is taken.
        Thread gate = new Thread(() -> {
            synchronized (loop) {
                held.countDown();
                try {
                    if (confirmHere.take()) picker.selectHighlighted();
                } catch (InterruptedException e) {
                }
            }
        });
        round.start();
        // Starts from the pick parked in wait.
        await(round, Thread.State.WAITING, "wait");
        // Holding the picker's monitor parks the woken pick at isDragging, so the gate can take
        // the loop's monitor before the pick goes on.
        synchronized (picker) {
            // a highlight moved by touch or key wakes the pick, which stops at its test
            synchronized (loop.messages) {
                act.game.pauseMessages();
            }
            await(round, Thread.State.BLOCKED, "isDragging");
            gate.start();
            held.await();
        }
        // past the test, the pick goes on to arm its wait, where the gate stops it
        await(round, Thread.State.BLOCKED, "delay");
        boolean armedUnderLock = false;
        // Asks the JVM whether the pick, now blocked in delay, holds the picker's monitor; the
        // answer decides when the confirm may come in.
        for (MonitorInfo m : ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {round.getId()}, true, false)[0].getLockedMonitors())
            armedUnderLock |= m.getIdentityHashCode() == System.identityHashCode(picker);
        // With index 0 highlighted, selectHighlighted confirms the seat's card.
        picker.selectedIndex = 0;
        // the confirm comes between the test and the wait unless a lock keeps it out; then it
        // comes once the wait is armed
        confirmHere.put(!armedUnderLock);
        // Once the gate ends, the loop's monitor is free and the pick can go on to its wait.
        gate.join();
        if (armedUnderLock) {
            await(round, Thread.State.WAITING, "wait");
            picker.selectHighlighted();
        }
        // Five seconds is the limit. The interrupt frees a hung pick thread so it does not outlive
        // the test, and the assertion then reports the hang.
        round.join(5000);
        boolean hung = round.isAlive();
        round.interrupt();
        assertFalse("the pick ends", hung);
        assertEquals(0, picked[0]);
    }

    /** Opens the menu with its key, presses the item's button and hands the answer to the game. */
    private static void choose(GameActivity act, int item) {
        // The menu key on the board view starts the game menu for result with request code 222.
        act.boardView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        IntentForResult menu = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(222, menu.requestCode);
        GameMenuActivity m = Robolectric.buildActivity(GameMenuActivity.class, menu.intent).setup().get();
        // GameTables.buttonId maps the item number to its button; the menu's result code and
        // intent then go back to the game as Android would deliver them.
        m.findViewById(GameTables.buttonId(item)).performClick();
        assertTrue(m.isFinishing());
        shadowOf(act).receiveResult(menu.intent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
    }

    /** With music in the game, a folder changed from the in-game menu plays on at once from the new folder. */
    @Test
    public void musicFolderChangedInTheGamePlaysOn() throws Exception {
        KingSolo app = (KingSolo) RuntimeEnvironment.getApplication();
        // Before the game starts, the storage permission, two folders in the test media store,
        // music area 1, no shuffle and the MusFan achievement at its cap are set.
        shadowOf(app).grantPermissions(StoragePermissions.storagePermission);
        TestMediaStore.install(new String[] {"First", "A", "X"}, new String[] {"Second", "B", "Y"});
        app.settings.musicArea.setIntValue(1);
        app.settings.musicShuffle.trySetValue(false);
        app.achievements.addProgress(Achiev.MusFan.cap, Achiev.MusFan);
        GameActivity act = start(true).get();
        MusicController music = app.musicPlayer;
        // Item 2 starts settings for result, as menuItemsHintAndBack checks. The folder setting is
        // then changed directly, and a result with SettingsChanged is returned.
        choose(act, 2);
        IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        app.settings.musicFolder.value = "RY";
        shadowOf(act).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("com.calnozo.kingsolo.SettingsChanged", true));
        // The game must rebuild the queue from the changed folder, with one track, and be playing
        // it; that track must be the one labelled Second.
        run(act, () -> music.queue != null && music.queue.size() == 1 && music.player != null && music.player.isPlaying());
        assertEquals("Second", ((TrackInfo) music.queue.get(music.queueIndex)).label);
    }

    @Test
    public void menuItemsHintAndBack() throws Exception {
        GameActivity act = start(true).get();
        GameState game = act.game.state;
        TableRenderer board = act.game.board;
        // Waits until at least one trick is recorded, so the previous-trick flag and the
        // last-trick view have something to show.
        run(act, () -> !game.trickHistory.isEmpty());

        // the menu button on the board opens the menu, with the flags of this game
        RectF button = act.game.menuBounds;
        // A touch-down at the centre of menuBounds opens the menu.
        act.boardView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY(), 0));
        IntentForResult menu = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(GameMenuActivity.class.getName(), menu.intent.getComponent().getClassName());
        assertTrue(menu.intent.getBooleanExtra("com.calnozo.kingsolo.PrevTricks", false));
        assertFalse("a demo is not saved", menu.intent.getBooleanExtra("com.calnozo.kingsolo.CanSaveGame", true));
        // A canceled menu returns to the game with nothing done.
        shadowOf(act).receiveResult(menu.intent, Activity.RESULT_CANCELED, null);

        // Item 1 starts the score chart with all three seats' scores.
        choose(act, 1);
        Intent chart = shadowOf(act).getNextStartedActivity();
        assertEquals(ScoreChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(3, ((Object[]) chart.getSerializableExtra("com.calnozo.kingsolo.PlayerScore")).length);
        choose(act, 2);
        IntentForResult settings = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings are started for result with request code 666.
        assertEquals(666, settings.requestCode);
        shadowOf(act).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        choose(act, 5);
        assertEquals(InfoActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Item 3 focuses the board on the last trick in the history.
        choose(act, 3);
        assertEquals("the last trick is shown", game.trickHistory.size() - 1, board.focusIndex);

        // the hint shows for three seconds
        run(act, () -> !board.showMessageBox);
        act.boardView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G));
        run(act, () -> board.showMessageBox);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        run(act, () -> !board.showMessageBox);

        // back first leaves the past trick, then stops the demo: it is not saved, so no question
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(board.hasFocus());
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The game screen is only finishing after the round thread has ended and its last UI tasks
        // have run.
        run(act, () -> !act.game.worker.isAlive());
        ShadowLooper.idleMainLooper();
        assertTrue(act.isFinishing());
    }

    @Test
    public void achievementPopupClosesByTapOrLaterButSparesThePicker() throws Exception {
        ActivityController<GameActivity> controller = start(true);
        GameActivity act = controller.get();
        // A centre above zero means the board has been laid out.
        run(act, () -> act.game.board.centerX > 0);
        controller.pause(); // the round waits

        // Each PanelBuilder run shows the achievement popup as the activity's extra view: the
        // first popup closes on a tap, the second on its own within 12 seconds.
        new PanelBuilder(act.game, Achiev.Magic, 1).run();
        View popup = act.findExtraView();
        assertNotNull(popup);
        popup.performClick();
        assertNull(act.findExtraView());

        new PanelBuilder(act.game, Achiev.Magic, 1).run();
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertNull(act.findExtraView());

        new PanelBuilder(act.game, Achiev.Magic, 1).run();
        FrameLayout picker = new FrameLayout(act);
        act.attachExtraView(picker, false); // the next deal's picker takes its place
        // The popup's timed close must not remove a view that has taken its place.
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        assertSame(picker, act.findExtraView());
    }
}
