package com.calnozo.kingsolo.info;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;

import app.game.settings.Settings;
import app.scoring.Achiev;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    /**
     * Idles 300 ms of looper time so a delayed page load has run, then returns the base URL's last
     * path segment: a base ending in "/net.html" gives "net.html".
     */
    static String shownPage(InfoActivity info) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String base = shadowOf(info.webView).getLastLoadDataWithBaseURL().baseUrl;
        return base.substring(base.lastIndexOf('/') + 1);
    }

    /**
     * Sends only the down event and returns whether the activity reports it as handled.
     */
    static boolean key(InfoActivity info, int code) {
        return info.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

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

    /** Menu item 6 opens the six pages; tabs and left/right select them; back remembers the page for the next opening. */
    @Test
    public void pagesByTabAndKeysReopenOnLastPage() {
        Intent intent = fromMenu(R.id.mmInfo);
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class, intent).setup();
        InfoActivity info = controller.get();
        assertEquals("intro.html", shownPage(info));
        assertTrue(shadowOf(info.webView).getLastLoadDataWithBaseURL().data.length() > 0);
        info.findViewById(R.id.infNet).performClick();
        assertEquals("net.html", shownPage(info));
        // Right from net.html gives intro.html, so the six pages form a ring and right wraps from
        // the last page to the first.
        for (String page : new String[] { "intro", "rules", "conf", "play", "perf" }) {
            assertTrue(key(info, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertEquals(page + ".html", shownPage(info));
        }
        // every page viewed counts towards the Reader achievement
        KingSolo app = (KingSolo) info.getApplication();
        // One bit per page viewed: all six pages give 0b111111 = 0x3f.
        assertEquals(0x3f, app.achievements.getRecord(Achiev.ReadPages).progress);
        // Only one tab of the two rows is checked.
        assertEquals(-1, ((RadioGroup) info.findViewById(R.id.tabs1)).getCheckedRadioButtonId());
        assertTrue(key(info, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("play.html", shownPage(info));
        // the tab left is plain again
        assertEquals(Typeface.NORMAL, ((TextView) info.findViewById(InfoActivity.tabIds[4])).getTypeface().getStyle());
        // turned to landscape: one row of tabs, the current one still marked
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertNull(info.findViewById(R.id.tabs2));
        Typeface current = ((TextView) info.findViewById(R.id.infPlrs)).getTypeface();
        // A null typeface is mapped to -1 so the check fails by assertion instead of throwing.
        assertEquals(Typeface.BOLD, current == null ? -1 : current.getStyle());
        assertTrue(key(info, KeyEvent.KEYCODE_BACK));
        assertTrue(info.isFinishing());

        // The page left open is saved as index 3 (intro 0, rules 1, conf 2, play 3) in limitItems.
        assertEquals(3, Settings.load(app).limitItems.getIntValue());
        // The same intent that first opened intro.html now opens on the saved page.
        InfoActivity again = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        assertEquals("play.html", shownPage(again));
    }
}
