/*
 * Stands in for the MediaStore content provider under the "media" authority. onCreate builds the
 * tables and views in an in-memory SQLite database. install then fills the audio table,
 * addPlaylist fills the playlist tables, and query maps MediaStore URI paths onto those tables.
 * Albums and artists are views grouped by ids derived from the names, so tracks that share an
 * album or artist name share one row there.
 */
package app.anim;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * The device's media store for tests: audio rows (title, album, artist), their albums and artists,
 * and playlists, in an in-memory SQLite database behind MediaStore's own content URIs. Each media
 * row plays for a second.
 */
public final class TestMediaStore extends ContentProvider {

    /**
     * Set in onCreate, which setupContentProvider runs before install first uses it.
     */
    public SQLiteDatabase db;

    /** Installs the store with one music row per {title, album, artist}. */
    public static TestMediaStore install(String[]... tracks) {
        TestMediaStore store = Robolectric.setupContentProvider(TestMediaStore.class, "media");
        for (String[] t : tracks) {
            ContentValues v = new ContentValues();
            v.put("title", t[0]);
            v.put("is_music", 1);
            v.put("album", t[1]);
            // The name's hash is masked to 16 bits (0 to 65535), so equal album names get equal
            // ids; for example, "A".hashCode() is 65, giving album_id 65.
            v.put("album_id", t[1].hashCode() & 0xffff);
            v.put("artist", t[2]);
            v.put("artist_id", t[2].hashCode() & 0xffff);
            store.db.insert("audio", null, v);
        }
        // This setting is static, so every MediaPlayer data source in the test reports a 1000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return store;
    }

    /**
     * Adds one playlists row, then one members row per audio id, with play_order set to its
     * position in the arguments, and returns the new playlist's rowid; with no ids the playlist is
     * empty.
     */
    public final long addPlaylist(String name, long... audioIds) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        long id = db.insert("playlists", null, v);
        for (int i = 0; i < audioIds.length; i++) {
            v = new ContentValues();
            v.put("playlist_id", id);
            v.put("audio_id", audioIds[i]);
            v.put("play_order", i);
            db.insert("members", null, v);
        }
        return id;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, is_music INTEGER, album TEXT,"
                + " album_id INTEGER, artist TEXT, artist_id INTEGER, track INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist FROM audio GROUP BY artist_id");
        return true;
    }

    /** Paths: external/audio/{media, albums, artists, playlists, playlists/<id>/members}. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // For external/audio/media the segments are [external, audio, media], so index 2 names the
        // table.
        String table = path.get(2);
        if (table.equals("media")) table = "audio";
        // Only playlists/<id>/members has more than four segments; the id at index 3 filters
        // members, and any caller selection is ANDed in parentheses.
        if (path.size() > 4) {
            table = "members";
            selection = "playlist_id = " + path.get(3) + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query(table, projection, selection, args, null, null, sortOrder);
    }

    /**
     * The store is read-only: getType and insert return null, and delete and update report 0 rows.
     */
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
