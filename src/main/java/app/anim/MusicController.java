/*
 * Plays music tracks from the device media store one at a time. The constructor registers a
 * receiver for two broadcast actions and applies the volume. If storage permission is granted and
 * initVolume finds a volume with music, it calls setSource to build the queue. setSource turns a
 * prefixed source name (D playlist, O album, R artist, as listSources produces) into track ids and
 * titles, and falls back to all music when that yields nothing. playCurrent builds and
 * asynchronously prepares a MediaPlayer for the entry at queueIndex, and next moves the index
 * forward. The synchronized methods share the player, queue, index and pause flags.
 */
package app.anim;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import app.compat.AudioTextCompat;
import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.config.StoragePermissions;
import app.game.toast.StyledToast;
import app.scoring.AchievManager;
import app.scoring.BackgroundWorker;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;

import java.util.ArrayList;
import java.util.LinkedList;

/*
 Plays music from the device's media store, one queued track at a time
 */
public final class MusicController {
    //Field references
    public float volume;
    /**
     * Holds TrackInfo entries; it stays null until setSource finds at least one playable row, and
     * playCurrent then returns false.
     */
    public ArrayList queue;
    /**
     * May run past either end; playCurrent wraps it into range.
     */
    public int queueIndex;
    public MediaPlayer player = null;
    /**
     * releasePlayer clears it; resume reuses the existing player only while it is true and
     * otherwise rebuilds through playCurrent.
     */
    public boolean started = false;
    public boolean paused = false;
    /**
     * A user pause blocks app-driven resumes until the user resumes.
     */
    public boolean pausedByUser = false;
    /**
     * Null until initVolume finds a volume with music; setSource and listSources do nothing useful
     * while it is null.
     */
    public String volumeName = null;
    /**
     * The first character selects the kind, and the rest is the playlist, album or artist name.
     */
    public String source = null;
    public boolean shuffle = false;
    /**
     * The main menu while it owns the player (Settings.musicSetIndex reads it); null before the menu
     * is created and after it is destroyed.
     */
    public MMenuActivity mainMenu = null;

    /**
     * The application context is used for the receiver, queries and player, so no activity is
     * retained.
     */
    public final Context appContext;
    public final ContentResolver resolver;
    public final AchievManager achievements;

    /* Volumes searched for music files */
    public static final String[] volumeNames = { "external" };


    public MusicController(Context context, AchievManager achievements,
            String source, boolean shuffle, float volume) {
        this.appContext = context.getApplicationContext();
        this.achievements = achievements;
        this.resolver = this.appContext.getContentResolver();

        IntentFilter musicFilter = new IntentFilter();
        musicFilter.addAction("com.calnozo.kingsolo.action.MISICON");
        musicFilter.addAction("com.calnozo.kingsolo.action.MISICOFF");
        // The receiver is unregistered in release.
        DeviceCompat.registerReceiverWithFlags(appContext, musicReceiver, musicFilter, false);

        setVolume(volume);
        // Without storage permission or music, no queue is built, and playback calls find a null
        // queue.
        boolean isStorageResolved = initVolume(context);

        if (isStorageResolved)
            setSource(source, shuffle, true);
    }


    /* Queries ContentResolver Uri to determine whether matching rows exist (with filter)
     * with limit for performance */
    public final boolean hasRows(Uri uri, String filter) {
        Cursor cursor;
        final String[] projection = { MediaStore.Audio.Media._ID };
        // QUERY_ARG_LIMIT needs API 26. Older devices put LIMIT into the sort string, which the
        // media provider appends to its ORDER BY.
        if (DeviceCompat.API_LEVEL >= 26 && Build.VERSION.SDK_INT >=26) {
            /* ContentResolver:query includes optional Bundle parameter,
            /  which can specify a maximum number of rows to return */
            Bundle queryArgs = new Bundle();
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
            if (filter != null) {
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, filter);
            }

            cursor = ApiCompat.queryCompat(resolver, uri, projection, queryArgs);
        }
        else {
          cursor = resolver.query(uri, projection, filter, null,"_id ASC LIMIT 1");
        }

        boolean result = false;
        if (cursor != null) {
            // A null cursor counts as no rows.
            result = cursor.getCount() > 0;
            cursor.close();
        }
        return result;
    }


    /* Return Playlists (named by user), Albums (metadata) and Artists (metadata) */
    public static final String[] playlistProjection
            = new String[]{ MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME };

    public static final String[] albumProjection
            = new String[]{MediaStore.Audio.Albums._ID,MediaStore.Audio.Albums.ALBUM};

    public static final String[] artistProjection
            = new String[]{ MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST };
    

    /**
     * Returns null when no volume is known. The first entry has no kind prefix, so setSource takes
     * its default case and plays all music. Playlists, albums and artists follow with their
     * prefixes, and repeated names are kept once.
     */
    public final LinkedList listSources() {
        if (volumeName == null)
            return null;

        /* Use enumeration prefixes to identify the source kind
         * 'D' = Playlist
         * 'O' = audio metadata Album
         * 'R' = audio metadata aRtist
         * the text after the first char is the name of the item */

        Cursor cursor;
        LinkedList list = new LinkedList();
        list.add("\"'***All***'\"");
        final ContentResolver resolver = this.resolver;

        cursor =  resolver.query(MediaStore.Audio.Playlists.getContentUri(volumeName),
                playlistProjection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final String volumeName = this.volumeName;
                do {
                    long id = cursor.getLong(0);
                    Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri(volumeName, id);
                    // A playlist with no members is left out by checking for at least one row.
                    if (hasRows(playlistUri, null)) {
                        String name = "D" + cursor.getString(1);
                        if (!list.contains(name))
                            list.add(name);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        cursor =  resolver.query(MediaStore.Audio.Albums.getContentUri(volumeName),
                albumProjection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = "O" + cursor.getString(1);
                    if (!list.contains(name))
                        list.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        cursor =  resolver.query(MediaStore.Audio.Artists.getContentUri(volumeName),
                artistProjection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String name = "R" + cursor.getString(1);
                    if (!list.contains(name))
                        list.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return list;
    }


    public final synchronized void pause() {
        pauseInternal(true);
    }

    public final synchronized void pauseInternal(boolean byUser) {
        if (byUser)
            this.pausedByUser = true;

        this.paused = true;
        final MediaPlayer mediaPlayer = this.player;
        // Playback is paused only if the player is prepared and playing; otherwise only the flags
        // change.
        if (mediaPlayer != null && this.started && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }


    /* Resolves the volume holding music files.
     * Returns false if storage access is not granted or no music was found. */
    public final boolean initVolume(Context context) {
        // No permission check is made below API 16.
        final boolean storagePermitted = DeviceCompat.API_LEVEL < 16
                || CompatHelper.hasPermission(context, StoragePermissions.storagePermission);

        if (!storagePermitted) {
            return false;
        }

        final String[] volumes = volumeNames;
        // Check for existence of valid audio files
        for (int i = 0; i < volumes.length; ++i) {
            String volumeName = volumes[i];
            // A failing query for one volume is logged, and the next volume is tried.
            try {
                Uri contentUri = MediaStore.Audio.Media.getContentUri(volumeName);
                if (hasRows(contentUri, MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0")) {
                    this.volumeName = volumeName;
                    break;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // True only when some volume has at least one row whose IS_MUSIC value is not 0.
        return this.volumeName != null;
    }


    public final synchronized void resume() {
        resumeInternal(true);
    }

    /**
     * An app resume (byUser false) is ignored while a user pause is in effect.
     */
    public final synchronized void resumeInternal(boolean byUser) {
        if (byUser)
            pausedByUser = false;
        else if (pausedByUser)
            return;

        paused = false;
        MediaPlayer mediaPlayer = this.player;
        // Without a prepared player, the current queue entry is loaded again through playCurrent.
        if (mediaPlayer != null && started)
            mediaPlayer.start();
        else
            playCurrent();
    }

    public final void setVolume(float volume) {
        this.volume = volume;
        // Any existing player takes the new value at once; a new one gets it when playCurrent calls setVolume.
        if (player != null)
            player.setVolume(this.volume, this.volume);
    }

    /**
     * Rebuilds only when forced, when shuffle changes, or when the source differs; the comparison
     * also handles null.
     */
    public final void setSource(String source, boolean shuffle, boolean force) {
        if (force || shuffle != this.shuffle
                || (this.source == null ? source != null : !this.source.equals(source))) {

            this.source = source;
            this.shuffle = shuffle;

            // Any current track stops, and the queue is cleared before the new one is built; with
            // no volume it stays null.
            releasePlayer();

            queue = null;
            queueIndex = 0;
            if (volumeName == null)
                return;

            final ContentResolver resolver = this.resolver;
            Cursor cursor;
            // random() is the default order, so every shuffled query, including the fallback,
            // sorts randomly.
            String query = "random()";//Only for SQLite
            int resultMesgRsId = 0;

            // The source must be non-null and at least one character long here.
            String kindPrefix = source.substring(0, 1);
            switch (kindPrefix) {
            case "D": {
                long value = 0;
                {
                    final String[] selectionArgs = new String[]{ this.source.substring(1) };
                    Cursor lookup = null;
                    try {
                        lookup = resolver.query(MediaStore.Audio.Playlists.getContentUri(volumeName),
                                new String[]{ MediaStore.Audio.Playlists._ID },
                                MediaStore.Audio.Playlists.NAME + " = ?", selectionArgs, null);

                        // If the query returns null, moveToFirst throws and is caught, so value
                        // stays 0, which means not found.
                        if (lookup.moveToFirst()) {
                            value = lookup.getLong(0);
                        }
                    }catch (Exception ex) {
                        // treated as not found
                    }
                    if (lookup != null)
                        lookup.close();
                }

                resultMesgRsId = R.string.msgNoPlaylist;
                if (value != 0) {
                    // Playlist members keep their play order unless shuffling.
                    query = shuffle? "random()": MediaStore.Audio.Playlists.Members.PLAY_ORDER;
                    // Only the audio id is selected here, so the queue loop fetches each title
                    // separately.
                    cursor =  resolver.query(MediaStore.Audio.Playlists.Members.getContentUri(volumeName, value),
                            new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID },
                            null, null, query);
                }
                else
                    cursor = null;
                break;
            }

            case "O": {
                long value = 0;
                {
                    final String[] selectionArgs = new String[]{ source.substring(1) };
                    Cursor lookup = null;
                    try {
                        lookup = resolver.query(MediaStore.Audio.Albums.getContentUri(volumeName),
                                new String[]{ MediaStore.Audio.Albums._ID }, MediaStore.Audio.Albums.ALBUM + " = ?",
                                selectionArgs, null);

                        if (lookup.moveToFirst()) {
                            value = lookup.getLong(0);
                        }
                    }
                    catch (Exception ex) {
                        // treated as not found
                    }
                    if (lookup != null)
                        lookup.close();
                }

                resultMesgRsId = R.string.msgNoMusAlbum;
                if (value != 0) {
                    // Album tracks are sorted by track number, then title, unless shuffling.
                    query = shuffle? "random()": MediaStore.Audio.AudioColumns.TRACK
                            + "," + MediaStore.Audio.AudioColumns.TITLE;
                    cursor =  resolver.query(MediaStore.Audio.Media.getContentUri(volumeName),
                            new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.TITLE },
                            MediaStore.Audio.AudioColumns.ALBUM_ID + " = ?",
                            new String[] { String.valueOf(value) }, query);
                }
                else
                    cursor = null;
                break;
            }

            case "R": {
                long value = 0;
                {
                    final String[] selectionArgs = new String[]{ source.substring(1) };
                    Cursor lookup = null;
                    try {
                        // The artist is looked up by exact name; its id then selects tracks
                        // through ARTIST_ID.
                        lookup = resolver.query(MediaStore.Audio.Artists.getContentUri(volumeName),
                                new String[]{ MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST },
                                MediaStore.Audio.Artists.ARTIST + " = ?", selectionArgs, null);

                        if (lookup.moveToFirst()) {
                            value = lookup.getLong(0);
                        }
                    }
                    catch (Exception ex) {
                        // treated as not found
                    }
                    if (lookup != null)
                        lookup.close();
                }

                resultMesgRsId = R.string.msgNoMusArtist;
                if (value != 0) {
                    query = shuffle? "random()": MediaStore.Audio.AudioColumns.TRACK
                            + "," + MediaStore.Audio.AudioColumns.TITLE;
                    cursor =  resolver.query(MediaStore.Audio.Media.getContentUri(volumeName),
                            new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.TITLE },
                            MediaStore.Audio.AudioColumns.ARTIST_ID + " = ?",
                            new String[] { String.valueOf(value) }, query);
                }
                else
                    cursor = null;
                break;
            }

            default:
                cursor = null;
                break;
            }

            // A length of 0 covers a null cursor, an unknown kind, and an empty result.
            int length = cursor != null? cursor.getCount(): 0;

            if (length <= 0) {
                Context context = appContext;
                Resources r = context.getResources();
                String mesg = null;

                if (length <= 0) {
                    Uri contentUri = MediaStore.Audio.Media.getContentUri(volumeName);
                    if (cursor != null)
                        cursor.close();

                    String[] projection = new String[]{ MediaStore.Audio.Media._ID, MediaStore.Audio.AudioColumns.TITLE };
                    // The fallback over all music is ordered by album, track and title, or
                    // randomly when shuffling.
                    query = !this.shuffle? MediaStore.Audio.AudioColumns.ALBUM
                            + "," + MediaStore.Audio.AudioColumns.TRACK
                            + "," + MediaStore.Audio.AudioColumns.TITLE
                            : query;
                    cursor = resolver.query(contentUri, projection, MediaStore.Audio.AudioColumns.IS_MUSIC + " != 0",
                            null, query);

                    length = cursor != null ? cursor.getCount() : 0;

                    // For example, source "OGreatest" with no such album but other music present
                    // shows the no-album message formatted with "Greatest", then the all-music
                    // text.
                    if (length <= 0) {
                        mesg = r.getString(R.string.msgNoMusicFiles);
                    }
                    else if (resultMesgRsId != 0) {
                        // The message gets the source name, without its kind prefix, as its format
                        // argument.
                        mesg = r.getString(resultMesgRsId, source.substring(1))
                                + " " + r.getText(R.string.msgAllMusic);
                    }
                }

                if (mesg != null) {
                    StyledToast.showText(context, mesg, Toast.LENGTH_LONG);
                }
            }

            // The queue is replaced only when some query returned rows.
            if (length > 0) {
                final ArrayList queue = new ArrayList(length);
                this.queue = queue;
                cursor.moveToFirst();

                do {
                    long id = cursor.getLong(0);
                    String label = null;
                    // Playlist cursors have a single column, so the title is read with a query by
                    // id.
                    if (cursor.getColumnCount() < 2) {
                        Cursor subquery = resolver.query(MediaStore.Audio.Media.getContentUri(volumeName),
                                new String[]{ MediaStore.Audio.AudioColumns.TITLE }, "_id = ?",
                                new String[]{ String.valueOf(id) }, null);

                        if (subquery.moveToFirst()) {
                            label = subquery.getString(0);
                        }
                        subquery.close();
                    }
                    else {
                        label = cursor.getString(1);
                    }

                    // Rows without a title are skipped, so the queue can be shorter than length.
                    if (label != null) {
                        TrackInfo track = new TrackInfo();
                        // playCurrent appends the media row id to the content Uri.
                        track.mediaId = id;
                        track.label = label;
                        queue.add(track);
                    }
                } while (cursor.moveToNext());
            }

            if (cursor != null)
                cursor.close();
        }
    }

    /*
     * Manage playlist
     */


    public final synchronized void next() {
        ++queueIndex;
        // playCurrent returns false only for a null or empty queue, which ends the loop. Otherwise
        // an index past the end wraps; for example, index 5 in a 5-track queue plays entry 0.
        while (!playCurrent()) {
            // No music found leaves the queue null.
            if (queue == null || queue.isEmpty()) {
                break;
            }
            queueIndex = Math.min(queueIndex, queue.size() - 1);
        }
    }


    public final synchronized boolean playCurrent() {
        String volumeName = this.volumeName;
        Uri contentUri = MediaStore.Audio.Media.getContentUri(volumeName);
        Context context = appContext;

        //Loop over playlist if any tracks cannot be played
        boolean success;
        // Repeats until an entry is set up without an exception. A failing entry is removed, and
        // the same index then holds the next track, or wraps.
        while (true) {
            final ArrayList queue = this.queue;
            if (queue == null)
                return false;

            int size = queue.size();
            if (size <= 0)
                return false;

            try {
                releasePlayer();
                success = true;

                // For example, with size 4, index 4 becomes 0 and index -1 becomes 3.
                if (queueIndex >= size) {
                    queueIndex = 0;
                }
                else if (queueIndex < 0) {
                    queueIndex = size - 1;
                }

                TrackInfo track = (TrackInfo)queue.get(queueIndex);
                achievements.checkMusFan();

                Uri uri = ContentUris.withAppendedId(contentUri, track.mediaId);
                String label = track.label;
                label = label != null && label.length() != 0? label
                        : context.getString(R.string.msgTrackUnknown);

                StyledToast.showText(context, context.getResources()
                        .getString(R.string.msgLoadingTrack, label), Toast.LENGTH_SHORT);

                {
                    // The new player is stored before setup, so the releasePlayer at the top of
                    // the next try reclaims it if a later step throws.
                    MediaPlayer player = this.player = new MediaPlayer();
                    AudioTextCompat audioAttr = (DeviceCompat.API_LEVEL >= 21
                            ? new AudioTextCompat(3)
                            : new AudioTextCompat(2));
                    audioAttr.configureAudio(player);

                    try { player.setDisplay(null); } catch (Exception e) { }

                    player.setDataSource(appContext, uri);
                    player.setOnPreparedListener(this.preparedListener);
                    player.setOnCompletionListener(this.completionListener);
                    player.setVolume(this.volume, this.volume);
                    player.setLooping(false);
                    // prepareAsync returns before the track is ready, so true means preparation
                    // started, not that audio is playing.
                    player.prepareAsync();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
                success = false;
                // Removes by int position, so only the failing entry goes.
                queue.remove(queueIndex);
            }

            if (success)
                break;
        }

        return true;
    }


    /**
     * The field is cleared first, a playing player is stopped, and the MediaPlayer is passed to a
     * new BackgroundWorker that is then started.
     */
    public final synchronized void releasePlayer() {
        MediaPlayer player;
        if ((player = this.player) != null) {
            this.player = null;
            if (player.isPlaying())
                player.stop();

            new BackgroundWorker(1, player).start();
        }
        // Cleared even with no player, so a later resume goes through playCurrent.
        started = false;
    }

    public final synchronized void release() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered; that is ignored here, so release can be called twice.
            appContext.unregisterReceiver(musicReceiver);
        } catch (Exception ex) { }
        if (player != null)
            releasePlayer();
    }


    /*
     * Manage MediaPlayer events
     */

    public final PreparedListener preparedListener = new PreparedListener(this);

    /**
     * These field initialisers, like musicReceiver's below, run before the constructor body. The
     * receiver is therefore non-null when it is registered, and every new MediaPlayer reuses the
     * same two listener objects.
     */
    public final CompletionListener completionListener = new CompletionListener(this);


    /*
     * Receives the music on/off broadcast actions
     */

    public final ActionReceiver musicReceiver = new ActionReceiver(0, this);
}
