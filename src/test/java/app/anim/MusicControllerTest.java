/*
 * Installs a fake media store and builds MusicController on the application. The tests check which
 * tracks each source string puts in the queue, the fallback toast for an unknown playlist, and
 * that nothing resolves without the storage permission.
 */
package app.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.calnozo.kingsolo.KingSolo;

import app.game.config.StoragePermissions;
import app.game.toast.StyledToast;

@RunWith(RobolectricTestRunner.class)
public class MusicControllerTest {

    /**
     * Reads the label of the track at the current queue position.
     */
    static String label(MusicController music) {
        return ((TrackInfo) music.queue.get(music.queueIndex)).label;
    }

    /** A playlist plays its members in play order; a source that is not found falls back to all music, saying so. */
    @Test
    public void sourcesPickTheQueue() {
        KingSolo app = (KingSolo) RuntimeEnvironment.getApplication();
        // Granting the storage permission lets the controller resolve a volume, unlike in
        // noPermissionNoMusic.
        shadowOf(app).grantPermissions(StoragePermissions.storagePermission);
        TestMediaStore store = TestMediaStore.install(new String[] {"First", "A", "X"}, new String[] {"Second", "B", "Y"}, new String[] {"Third", "B", "Y"});
        // By the assertions, playlist Mine holds the third and then the first track. Its queue is
        // 2 long and starts at Third.
        store.addPlaylist("Mine", 3, 1);
        MusicController music = new MusicController(app, app.achievements, "DMine", false, 1f);
        assertEquals(2, music.queue.size());
        assertEquals("Third", label(music));
        // RY selects the two tracks whose last field is Y, and the queue starts at Second.
        music.setSource("RY", false, false);
        assertEquals(2, music.queue.size());
        assertEquals("Second", label(music));
        music.setSource("DNone", false, false);
        assertEquals(3, music.queue.size());
        // The toast is posted to the main looper, so it must be idled before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((StyledToast) ShadowToast.getLatestToast()).textView.getText().toString();
        assertTrue(shown, shown.startsWith(app.getString(com.calnozo.kingsolo.R.string.msgNoPlaylist, "None")));
    }

    /** Without the storage permission no volume is resolved, and playing or skipping finds nothing to play. */
    @Test
    public void noPermissionNoMusic() {
        KingSolo app = (KingSolo) RuntimeEnvironment.getApplication();
        TestMediaStore.install(new String[] {"First", "A", "X"});
        // With no permission granted, the source string makes no difference to the result.
        MusicController music = new MusicController(app, app.achievements, "\"'***All***'\"", false, 1f);
        assertNull(music.volumeName);
        assertFalse(music.playCurrent());
        music.next();
        assertNull(music.listSources());
    }
}
