package com.calnozo.kingsolo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.anim.MusicController;
import app.anim.TestMediaStore;
import app.anim.TrackInfo;
import app.game.config.StoragePermissions;
import app.game.toast.StyledToast;
import app.scoring.Achiev;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.info.InfoActivity;
import com.calnozo.kingsolo.score.StatsActivity;
import com.calnozo.kingsolo.xtra.ExtraActivity;

@RunWith(RobolectricTestRunner.class)
public class MMenuActivityTest {

    /**
     * Register is shown only when some activity resolves this store page.
     */
    static final String VALIDATOR = "http://play.google.com/store/apps/details?id=com.calnozo.kingsolo.validator";

    ActivityController<MMenuActivity> controller;

    /** Starts the launcher activity as Android does and waits for the licence answer to show the menu page. */
    MMenuActivity start() throws InterruptedException {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The package's launch intent starts the menu the way the home screen would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MMenuActivity.class, launch).setup();
        return awaitMenu(controller.get());
    }

    static MMenuActivity awaitMenu(MMenuActivity menu) throws InterruptedException {
        // The menu page appears only after the licence answer arrives. Poll up to 10 s of real
        // time, idling the main looper every 5 ms.
        for (long end = System.currentTimeMillis() + 10000; !menu.isMenuPageVisible() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("menu page shown", menu.isMenuPageVisible());
        return menu;
    }

    @After
    public void stop() {
        // A menu still running is paused after each test; one that has finished is left alone.
        if (controller != null && !controller.get().isFinishing()) controller.pause();
    }

    static String text(View item) {
        return ((TextView) item.findViewById(R.id.mmBtnTxt)).getText().toString();
    }

    /** The refusing licensing service puts the menu in evaluation mode; no saves, no validator store page. */
    @Test
    public void startsInEvaluationMode() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Only created, so the splash can be checked before the licence answer; the rest of the
        // lifecycle runs step by step below.
        controller = Robolectric.buildActivity(MMenuActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create();
        // Before the licence answer the splash shows, with the version text.
        TextView version = (TextView) controller.get().findViewById(R.id.version);
        assertEquals(controller.get().buildVersionText(), version.getText().toString());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.splash).getVisibility());
        MMenuActivity menu = awaitMenu(controller.start().postCreate(null).resume().visible().get());
        assertTrue(RuntimeEnvironment.getApplication() instanceof KingSolo);
        // The refusing licensing service leaves licenseType at 1.
        assertEquals(1, menu.licenseType);
        assertEquals(menu.getString(R.string.licNotlic), ((TextView) menu.findViewById(R.id.lictype)).getText().toString());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.splash).getVisibility());
        assertEquals(menu.getString(R.string.mmNew), text(menu.findViewById(R.id.mmNew)));
        View saved = menu.findViewById(R.id.mmSaved);
        // In evaluation mode the saved-games item is disabled.
        assertFalse(saved.isEnabled());
        assertEquals(menu.getString(R.string.mmSavedN), text(saved));
        // With no store page resolving, Register is invisible but keeps its place in the layout.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.mmReg).getVisibility());
        assertNotNull(((ImageView) menu.findViewById(R.id.mmTheme)).getDrawable());
        assertNotNull(((ImageView) menu.findViewById(R.id.mmImg)).getDrawable());
    }

    /** The icon of each achievement reached shows in the first free slot; achievements not reached show none. */
    @Test
    public void reachedAchievementsShowTheirIcons() throws Exception {
        KingSolo app = (KingSolo) RuntimeEnvironment.getApplication();
        // Genius gets progress too, yet the second left slot must stay empty.
        app.achievements.addProgress(1, Achiev.Medalist);
        app.achievements.addProgress(1, Achiev.Genius);
        MMenuActivity menu = start();
        ViewGroup left = (ViewGroup) menu.findViewById(R.id.mmAchvLeft);
        // The first slot's drawable must be created from Medalist's nameRes resource.
        assertEquals(Achiev.Medalist.nameRes, shadowOf(((ImageView) left.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertNull(((ImageView) left.getChildAt(1)).getDrawable());
    }

    /** Clicks, long presses and digit keys start the items' screens; a disabled item's key does nothing, and the hidden Register's key leaves the menu working. */
    @Test
    public void itemsStartTheirScreens() throws Exception {
        MMenuActivity menu = start();
        menu.findViewById(R.id.mmStngs).performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // From the menu here, settings is started with CanSaveGame true.
        assertTrue(next.getBooleanExtra("com.calnozo.kingsolo.CanSaveGame", false));
        assertEquals(menu.getString(R.string.msgStrtStng), ((StyledToast) ShadowToast.getLatestToast()).textView.getText().toString());
        // Pause and resume, as when returning from the started screen, before the next item is
        // tried.
        controller.pause().resume();
        menu.findViewById(R.id.mmStats).performLongClick();
        assertEquals(StatsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        // Keys 2 and 7 start nothing in this state, and key 6 must still open info after them.
        pressKey(menu, KeyEvent.KEYCODE_2);
        assertNull(shadowOf(menu).getNextStartedActivity());
        pressKey(menu, KeyEvent.KEYCODE_7);
        assertNull(shadowOf(menu).getNextStartedActivity());
        pressKey(menu, KeyEvent.KEYCODE_6);
        assertEquals(InfoActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        controller.pause().resume();
        View image = menu.findViewById(R.id.mmImg);
        // A touch down on the main image with no up, held for 3 s of looper time, opens the extra
        // screen.
        menu.touchListener.onTouch(image, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ExtraActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    static void pressKey(Activity a, int key) {
        // Both down and up are sent, so an item acting on either key event is reached.
        a.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        a.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** Where the validator's store page resolves, Register shows; it opens the page (901) and the licence is checked again on return. */
    @Test
    public void registerChecksLicenceAgain() throws Exception {
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(VALIDATOR)), store);
        MMenuActivity menu = start();
        View reg = menu.findViewById(R.id.mmReg);
        assertEquals(View.VISIBLE, reg.getVisibility());
        reg.performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult sent = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(901, sent.requestCode);
        assertEquals(VALIDATOR, sent.intent.getDataString());
        // A cancelled result hides the menu page until the licence has been checked again.
        shadowOf(menu).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(menu.isMenuPageVisible());
        awaitMenu(menu);
        assertEquals(1, menu.licenseType);
        assertEquals(menu.getString(R.string.licNotlic), ((TextView) menu.findViewById(R.id.lictype)).getText().toString());
    }

    /** Back within 500 ms of returning to the menu is ignored; later it finishes the menu. */
    @Test
    public void backFinishes() throws Exception {
        MMenuActivity menu = start();
        controller.pause().resume();
        long now = SystemClock.uptimeMillis();
        // The event times are 100 and 600 ms after now, on either side of the 500 ms window;
        // onKeyDown returns false when the key is ignored.
        assertFalse(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now + 100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
        assertFalse(menu.isFinishing());
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
        assertTrue(menu.isFinishing());
    }

    /** Turned to landscape, the menu is laid out again with its page, items and licence text; a click on the footer switches to the system details. */
    @Test
    public void rotatesAndTogglesFooter() throws Exception {
        MMenuActivity menu = start();
        Configuration land = new Configuration(menu.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same instance must survive the change, so the menu re-lays itself out rather than
        // being recreated.
        controller.configurationChange(land);
        assertSame(menu, controller.get());
        assertFalse(menu.narrowLayout);
        assertTrue(menu.isMenuPageVisible());
        assertEquals(menu.getString(R.string.licNotlic), ((TextView) menu.findViewById(R.id.lictype)).getText().toString());
        assertFalse(menu.findViewById(R.id.mmSaved).isEnabled());
        menu.findViewById(R.id.mm_fter).performClick();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sys_dtls).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.app_dtls).getVisibility());
    }

    /** Each flag shows the flag of the language it selects, and a click switches the menu, its licence line and the screens it starts to that language. */
    @Test
    public void flagsSelectTheirLanguages() throws Exception {
        MMenuActivity menu = start();
        assertEquals(R.drawable.flag_es, shadowOf(((ImageView) menu.findViewById(R.id.flg_es)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.flag_ru, shadowOf(((ImageView) menu.findViewById(R.id.flg_ru)).getDrawable()).getCreatedFromResId());
        menu.findViewById(R.id.flg_es).performClick();
        assertEquals("es", menu.app.locale.getLanguage());
        assertEquals("Nueva partida", text(menu.findViewById(R.id.mmNew)));
        assertEquals("Versión de prueba", ((TextView) menu.findViewById(R.id.lictype)).getText().toString());
        // A newly built activity reads the chosen language too, so the choice applies to the whole
        // app.
        assertEquals("Ajustes", Robolectric.buildActivity(SettingsActivity.class).setup().get().getString(R.string.mmStngs));
        // DPAD_LEFT steps through the languages: es, then en, then ru.
        pressKey(menu, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("en", menu.app.locale.getLanguage());
        assertEquals("New game", text(menu.findViewById(R.id.mmNew)));
        assertEquals("Evaluation version", ((TextView) menu.findViewById(R.id.lictype)).getText().toString());
        pressKey(menu, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("ru", menu.app.locale.getLanguage());
    }

    /** With music for the whole app and audio in the media store, the menu plays a track at the music volume; next and completion move on; the music on/off broadcasts pause and resume it; leaving the menu pauses it. */
    @Test
    public void musicPlaysWithTheMenu() throws Exception {
        KingSolo app = (KingSolo) RuntimeEnvironment.getApplication();
        // The menu must be able to read the media store.
        shadowOf(app).grantPermissions(StoragePermissions.storagePermission);
        // Three tracks; Second and Third share artist Y.
        TestMediaStore.install(new String[] {"First", "A", "X"}, new String[] {"Second", "B", "Y"}, new String[] {"Third", "C", "Y"});
        app.settings.musicArea.setIntValue(2);
        app.settings.musicVolume.setIntValue(40);
        // Shuffle off, so the queue follows store order: First, Second, Third.
        app.settings.musicShuffle.trySetValue(false);
        // The music fan achievement at its cap: each track then saves no achievement and sends no
        // ACHV_MODIFIED to the menu's receiver, which Robolectric would hand the sender's context
        // instead of the menu it was registered through.
        app.achievements.addProgress(Achiev.MusFan.cap, Achiev.MusFan);
        start();
        MusicController music = app.musicPlayer;
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("First", ((TrackInfo) music.queue.get(music.queueIndex)).label);
        assertTrue(music.player.isPlaying());
        // Music volume 40 must come out as 0.4f on the player.
        assertEquals(0.4f, shadowOf(music.player).getLeftVolume(), 0.001f);
        music.next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Second", ((TrackInfo) music.queue.get(music.queueIndex)).label);
        assertTrue(music.player.isPlaying());
        // Each track lasts 1000 ms, so 1100 ms finishes Second, and its completion moves on to
        // Third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Third", ((TrackInfo) music.queue.get(music.queueIndex)).label);
        // The broadcasts are limited to the app's own package.
        app.sendBroadcast(new Intent("com.calnozo.kingsolo.action.MISICOFF").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(music.player.isPlaying());
        app.sendBroadcast(new Intent("com.calnozo.kingsolo.action.MISICON").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(music.player.isPlaying());
        controller.pause();
        assertFalse(music.player.isPlaying());
    }
}
