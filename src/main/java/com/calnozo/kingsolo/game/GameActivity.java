/*
 * Runs one card-game table on screen and ties its lifecycle to the game engine, sound, music and
 * an optional network voice session. onCreate builds a GameState in this order: it decrypts and
 * unpacks a saved game passed in the intent, then tries a named save file, and otherwise seats new
 * players from profile and tweak settings. It then builds a TableRenderer and a TouchKeyController
 * that share that state, and makes the board view their listener target. onStart binds the network
 * service and starts the worker thread, and onPause and onResume pause and resume the message
 * loop, music and network messages. onDestroy releases all of these.
 */
package com.calnozo.kingsolo.game;

import app.game.BaseGameTask;

import app.game.log.RemotePlayer;
import app.game.log.VoiceClient;
import app.game.log.VoiceServiceConnection;

import app.game.players.GameHand;

import app.game.config.DeckConstants;
import app.game.config.Seeds;

import app.game.toast.StyledToast;

import app.game.util.MenuUtils;

import app.game.settings.Settings;
import app.game.settings.TweakSet;

import app.game.ui.ActivityResultHandler;
import app.game.ui.ConfigChangeListener;
import app.game.ui.DialogCancelListener;
import app.game.ui.DialogClickListener;

import app.game.view.CardBitmapCache;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;

import app.game2.GamePhase;
import app.game2.GameLoop;
import app.game2.GameState;
import app.game2.RoundEndTask;
import app.game2.TouchKeyController;

import app.restore.SaveManager;

import app.restore2.PlayerTypeOption;
import app.restore2.PlayerConfig;
import app.restore2.ColoredOption;

import app.scoring.Achiev;
import app.scoring.AchievManager;
import app.scoring.BackgroundWorker;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.anim.ActionReceiver;
import app.anim.MusicController;
import app.anim.NetLauncher;
import app.anim.SoundEffect;
import app.anim.SoundManager;
import app.anim.SoundPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.hand.PlayerScore;
import com.calnozo.kingsolo.hand.PlayerType;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

public class GameActivity extends Activity
{
    public FrameLayout rootLayout;
    public KingSolo app;
    public Settings session;
    public MusicController musicPlaylist;
    /**
     * Holds the ActivityResultHandler for each request code given to startChildActivity;
     * onActivityResult removes each entry before calling it, so each handler runs at most once.
     */
    public SparseArray resultCallbacks;
    /**
     * Registered in onCreate for the GMENU_PAUSED and GMENU_RESUMED broadcasts and unregistered in
     * onDestroy.
     */
    public final ActionReceiver menuReceiver;
    public final DialogCancelListener cancelListener;
    public final DialogClickListener clickListener;
    public final DialogCancelListener secondCancelListener;
    public final DialogClickListener secondClickListener;
    public TouchKeyController game;
    public PCBoardView boardView;
    public Resources resources;
    public boolean portrait;
    /**
     * Set while a child activity that returns a result is open; reads and writes in
     * handleBackPress, startChildActivity and onActivityResult lock on this activity.
     */
    public boolean startingChild;
    /**
     * Stays null for local games; onCreate sets it only when the intent carries a player-name
     * array.
     */
    public VoiceClient remoteSession;
    public AlertDialog dialog;
    public ConfigChangeListener configListener;
    public boolean stateSaved;

    public GameActivity()
    {
        this.startingChild = false;
        this.remoteSession = null;
        this.dialog = null;
        this.configListener = null;
        this.menuReceiver = new ActionReceiver(1, this);
        this.cancelListener = new DialogCancelListener(this, 0);
        this.clickListener = new DialogClickListener(this, 0);
        this.stateSaved = false;
        this.secondCancelListener = new DialogCancelListener(this, 1);
        this.secondClickListener = new DialogClickListener(this, 2);
    }

    public final void attachExtraView(final ViewGroup viewGroup, final boolean lockOrientation) {
        // Removing any earlier view first keeps at most one child with the extra id in rootLayout,
        // so findExtraView finds a single view.
        this.removeExtraView();
        viewGroup.setId(R.id.extra);
        // The orientation is locked here only when preserveOrient is off; removeExtraView unlocks
        // it under the same condition, so the two calls must be used as a pair.
        if (lockOrientation && !this.session.preserveOrient.getBooleanValue()) {
            DeviceCompat.setSensorOrientation(this, this.portrait);
        }
        this.rootLayout.addView(viewGroup);
    }

    @Override
    public final void attachBaseContext(final Context context) {
        // The application's locale has to be applied to the base context before super is called,
        // so that every resource this activity looks up is localised.
        final KingSolo kingSolo = (KingSolo)context.getApplicationContext();
        super.attachBaseContext(DeviceCompat.wrapLocale(context, kingSolo.locale));
    }

    public final View findExtraView() {
        return this.rootLayout.findViewById(R.id.extra);
    }

    public final View inflateLayout(final int layoutId) {
        // Passing attachToRoot false lets rootLayout supply the layout params without adding the
        // view; attachExtraView adds it later.
        return this.getLayoutInflater().inflate(layoutId, this.rootLayout, false);
    }

    public final void handleBackPress() {
        // The flag is read under the lock that startChildActivity and onActivityResult also use,
        // so a back key pressed while a child activity opens is ignored.
        synchronized (this) {
            if (this.startingChild) {
                return;
            }
        }
        // The dialog appears only when the activity is not finishing, the worker is not waiting,
        // and cancelTrick reports that it had nothing to undo; the tests short-circuit in that
        // order.
        if (!this.isFinishing() && !this.game.isWorkerWaiting() && !this.game.cancelTrick()) {
            this.game.showErrorDialog(1, -1);
        }
    }

    public final void removeExtraView() {
        final View extraView = this.findExtraView();
        if (extraView != null) {
            this.rootLayout.removeView(extraView);
            // This reverses the lock from attachExtraView; when preserveOrient is on, onCreate
            // owns the orientation and it is left as is.
            if (!this.session.preserveOrient.getBooleanValue()) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * Reusing a request code replaces the handler stored earlier under it, because SparseArray.put
     * overwrites.
     */
    public final void startChildActivity(final int requestCode, final Class clazz, final Bundle bundle, final ActivityResultHandler activityResultHandler) {
        // Only a child that reports a result clears the flag again, in onActivityResult.
        synchronized (this) {
            this.startingChild = activityResultHandler != null;
        }
        // An open dialog is cancelled and the reference cleared, so it does not stay attached to
        // this window while the child activity is in front.
        if (this.dialog != null) {
            this.dialog.cancel();
            this.dialog = null;
        }
        final Intent intent = new Intent(this, clazz);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // With no handler, the child is started without asking for a result, so onActivityResult
        // never runs for it and the flag stays false.
        if (activityResultHandler == null) {
            this.startActivity(intent);
        }
        else {
            this.resultCallbacks.put(requestCode, activityResultHandler);
            this.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // The handler is looked up before the flag is cleared; the flag is cleared even when no
        // handler is stored for the code.
        final ActivityResultHandler activityResultHandler = (ActivityResultHandler) this.resultCallbacks.get(requestCode);
        synchronized (this) {
            this.startingChild = false;
        }
        if (activityResultHandler != null) {
            // The entry is removed before the handler runs, so a handler that starts another child
            // under the same code can register again.
            this.resultCallbacks.delete(requestCode);
            activityResultHandler.handleActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public final void onConfigurationChanged(final Configuration configuration) {
        // The field is copied to a local before each use, so a listener that is swapped or cleared
        // between the two calls is never dereferenced as null.
        final ConfigChangeListener configListener = this.configListener;
        if (configListener != null) {
            // The listener is told about the change before super and before resources are rebuilt;
            // onStateRefresh then runs after the new resources are in place.
            configListener.onConfigurationChanged(configuration);
        }
        super.onConfigurationChanged(configuration);
        final boolean portrait = DeviceCompat.isPortraitConfig(configuration);
        DeviceCompat.adjustDensity(this.getResources());
        // Resources are rebuilt with the app locale, because a configuration change can reset them
        // to the system locale.
        this.resources = DeviceCompat.createLocalizedResources(this, this.app.locale);
        if (portrait != this.portrait) {
            this.portrait = portrait;
        }
        final ConfigChangeListener refreshListener = this.configListener;
        if (refreshListener != null) {
            refreshListener.onStateRefresh();
        }
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.resources = this.getResources();
        DeviceCompat.adjustDensity(this.getResources());
        this.app = (KingSolo)this.getApplication();

// Only one GameActivity may run per process.

        if (this.app.hasInsideGame) {
            this.finish();
            return;
        }
        // The flag is set only after the duplicate check; an instance that finishes at that check
        // leaves it as it was.
        this.app.hasInsideGame = true;
        this.portrait = DeviceCompat.isPortrait(this.resources);
        this.session = this.app.settings;
        this.musicPlaylist = this.app.musicPlayer;

// Reshuffle the music queue when shuffling is on.

        if (this.session.musicSetIndex() == 2 && this.session.musicShuffle.getBooleanValue()) {
            final MusicController musicPlaylist = this.musicPlaylist;
            // The queue is shuffled only when it exists and holds at least one track, and playback
            // restarts from index 0 of the new order.
            if (musicPlaylist.queue != null && musicPlaylist.queue.size() >= 1) {
                Collections.shuffle(musicPlaylist.queue);
                musicPlaylist.queueIndex = 0;
            }
        }
        this.resultCallbacks = new SparseArray();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calnozo.kingsolo.action.GMENU_PAUSED");
        intentFilter.addAction("com.calnozo.kingsolo.action.GMENU_RESUMED");
        // The receiver must be registered before onDestroy can unregister it; onDestroy also
        // catches the exception thrown if the registration never happened.
        DeviceCompat.registerReceiverWithFlags(this, this.menuReceiver, intentFilter, true);
        final Intent intent = this.getIntent();
        final String[] stringArrayExtra = intent.getStringArrayExtra("com.calnozo.kingsolo.common.PlayerName");
        final NetLauncher netLauncher = this.app.netLauncher;
        // The intent's LcsType extra is an index, 0 by default, into the table that
        // MenuUtils.copyIds(3) returns; the entry found there is the mode used for the rest of
        // onCreate.
        int lcsType = MenuUtils.copyIds(3)[intent.getIntExtra("com.calnozo.kingsolo.common.LcsType", 0)];

// Fall back to lcs type 3 when the app id check fails.

        if (!CompatHelper.hasAppId(this, Seeds.seedValues)) {
            lcsType = 3;
        }
        PlayerConfig player;
        // A player-name array in the intent marks a network game; without one, remoteSession stays
        // null and the game is local.
        if (stringArrayExtra != null) {

// For network games, store the local player's network name in the profile.

            final int localSeat = intent.getIntExtra("com.calnozo.kingsolo.common.RemotePlayersMaskExtra", 0);
            final VoiceClient voiceClient = new VoiceClient();
            voiceClient.connection = new VoiceServiceConnection(0, voiceClient);
            voiceClient.activity = this;
            voiceClient.session = netLauncher;
            voiceClient.seatIndex = localSeat;
            voiceClient.playerNames = stringArrayExtra;
            voiceClient.audio = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
            // The players map is sized for every seat but the local one, because only remote hands
            // are put into it later in onCreate.
            voiceClient.players = new SparseArray(DeckConstants.seatCount - 1);
            voiceClient.cmdBuffer = new byte[3];
            this.remoteSession = voiceClient;
            player = PlayerConfig.load(this);
            final String localName = stringArrayExtra[localSeat];
            if (!CompatHelper.isNullOrEmpty(localName)) {
                final ColoredOption[] nameFields = player.nameFields;
                // The profile is written back only when the network name differs from the stored
                // first name, which avoids a save on each launch.
                if (!localName.equals(nameFields[0].value)) {
                    nameFields[0].trySetValue(localName);
                    player.save(this);
                }
            }
        }
        else {
            player = null;
        }
        // Network games and mode 3 ask to be shown over the lock screen.
        if (this.remoteSession != null || lcsType == 3) {
            DeviceCompat.setShowWhenLocked(this);
        }
        final SaveManager saveManager = new SaveManager(this);
        final VoiceClient remoteSession = this.remoteSession;
        String fileName;
        GameState gameState;
        // A local game in mode 3 never restores: both the state and the file name stay null, so a
        // fresh game with a new file name follows.
        if (remoteSession == null && lcsType == 3) {
            gameState = null;
            fileName = null;
        }
        else {

// Decrypt and unzip the saved game, then read it as objects.

            final byte[] byteArrayExtra = intent.getByteArrayExtra("com.calnozo.kingsolo.common.SavedGame");
            if (byteArrayExtra != null) {
                ObjectInputStream objectInputStream = null;
                try {
                    // The bytes are decrypted by the save manager's cipher, then gunzipped, then
                    // read as Java objects; readGame also receives the peers' app versions, engine
                    // versions and negotiation flags from the intent.
                    objectInputStream = new ObjectInputStream(new GZIPInputStream(saveManager.cipher.decryptStream(new ByteArrayInputStream(byteArrayExtra))));
                    gameState = saveManager.readGame(objectInputStream, remoteSession, lcsType, new int[][] { intent.getIntArrayExtra("com.calnozo.kingsolo.common.PlayerAppVers"), intent.getIntArrayExtra("com.calnozo.kingsolo.common.NetEngineVers"), intent.getIntArrayExtra("com.calnozo.kingsolo.common.NegotFlags") });
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    StyledToast.showException(saveManager.activity, ex, R.string.msgRstrFail, R.string.srGame);
                    gameState = null;
                }
                // The stream is closed apart from the try block so that a failed read still closes
                // it; errors during close are ignored.
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    }
                    catch (Exception ex) {}
                }
            }
            else {
                gameState = null;
            }
            fileName = intent.getStringExtra("com.calnozo.kingsolo.common.FileName");
        }
        // A missing name becomes "G" + the current epoch milliseconds + ".sav", so each new game
        // gets its own save file.
        if (fileName == null) {
            fileName = "G" + System.currentTimeMillis() + ".sav";
        }
        else if (gameState == null && this.remoteSession == null) {
            gameState = saveManager.loadGame(fileName, lcsType);
        }
        // From here on a new game is set up: players come from the intent's RubberConf bytes if
        // they read cleanly, else from the network profile loaded above, else from the stored
        // profile.
        if (gameState == null) {
            byte[] extraBytes = intent.getByteArrayExtra("com.calnozo.kingsolo.common.RubberConf");
            PlayerConfig rubberConfig;
            if (extraBytes != null) {
                ObjectInputStream objectInputStream = null;
                try {
                    objectInputStream = new ObjectInputStream(new ByteArrayInputStream(extraBytes));
                    rubberConfig = new PlayerConfig(this.getResources());
                    rubberConfig.readFrom(this, objectInputStream);
                }
                catch (Exception ex) {
                    StyledToast.showException(this, ex, R.string.msgRstrFail, R.string.srPlayer);
                    ex.printStackTrace();
                    rubberConfig = null;
                }
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    }
                    catch (Exception ex) {}
                }
            }
            else {
                rubberConfig = null;
            }
            if (rubberConfig == null) {
                if (player == null) {
                    player = PlayerConfig.load(this);
                }
            }
            else {
                player = rubberConfig;
            }
            // Tweaks use the same order: bytes from the intent first, then TweakSet.load when the
            // bytes are missing or fail to read.
            extraBytes = intent.getByteArrayExtra("com.calnozo.kingsolo.common.Tweaks");
            TweakSet tweakSet;
            if (extraBytes != null) {
                ObjectInputStream objectInputStream = null;
                try {
                    objectInputStream = new ObjectInputStream(new ByteArrayInputStream(extraBytes));
                    tweakSet = new TweakSet();
                    tweakSet.readFrom(objectInputStream);
                }
                catch (Exception ex) {
                    StyledToast.showException(this, ex, R.string.msgRstrFail, R.string.srTwks);
                    ex.printStackTrace();
                    tweakSet = null;
                }
                if (objectInputStream != null) {
                    try {
                        objectInputStream.close();
                    }
                    catch (Exception ex) {}
                }
            }
            else {
                tweakSet = null;
            }
            if (tweakSet == null) {
                tweakSet = TweakSet.load(this);
            }
            int[][] array;
            if (this.remoteSession != null) {
                final int[] appVersions = intent.getIntArrayExtra("com.calnozo.kingsolo.common.PlayerAppVers");
                final int[] engineVersions = intent.getIntArrayExtra("com.calnozo.kingsolo.common.NetEngineVers");
                int[] negotiationFlags = intent.getIntArrayExtra("com.calnozo.kingsolo.common.NegotFlags");
                // With no negotiation flags from the peers, API level 3 or above and a microphone
                // (the extra defaults to true), each seat gets flag 1; without a microphone the
                // array stays null and each seat later gets 0.
                if (negotiationFlags == null && DeviceCompat.API_LEVEL >= 3
                        && intent.getBooleanExtra("com.calnozo.kingsolo.common.MicPresent", true)) {
                    negotiationFlags = new int[DeckConstants.seatCount];
                    Arrays.fill(negotiationFlags, 1);
                }
                array = new int[][] { appVersions, engineVersions, negotiationFlags };
            }
            else {
                array = null;
            }
            gameState = new GameState(tweakSet, this.remoteSession, lcsType);
            final VoiceClient net = gameState.config;
            // The loop runs from the last seat down to seat 0, so in a demo game seat 0 comes
            // last, once demoType holds the minimum over all other seats.
            int seat = DeckConstants.seatCount;
            gameState.players = new GameHand[seat];
            final PileLayout[] seats = PileLayout.PILE_TYPES;
            int[] netEngineVers;
            int[] negotFlags;
            if (array != null) {
                netEngineVers = array[1];
                negotFlags = array[2];
            }
            else {
                negotFlags = null;
                netEngineVers = null;
            }
            // Starts at Integer.MAX_VALUE so the first Math.min takes the first seat's ordinal;
            // for example, other seats with ordinals 2, 1 and 3 leave demoType at 1, and seat 0
            // gets PlayerType.values()[1].
            int demoType = Integer.MAX_VALUE;
            while (--seat >= 0) {
                final PlayerTypeOption typeField = player.typeFields[seat];
                final PlayerType type = ((PlayerType[])typeField.values)[typeField.getIntValue()];
                final int gameLcsType = gameState.gameMode;
                PlayerType actualType;
                int position;
                if (net == null && gameLcsType == 3) {

// In a demo game, seat 0 takes the lowest type chosen for the other seats.

                    if (seat == 0) {
                        actualType = PlayerType.values()[demoType];
                        position = seat;
                    }
                    else {
                        demoType = Math.min(demoType, type.ordinal());
                        position = seat;
                        actualType = type;
                    }
                }
                else {
                    // Hands are stored at positions relative to the local seat, so the local
                    // player sits at position 0 in players and in the pile layout.
                    position = gameState.toRelativeIndex(seat);
                    // Mode 3 with a network session makes position 0 AVERAGE; a local game or the
                    // seat-0 host keeps the configured type; a non-host client makes itself HUMAN
                    // and every other seat REMOTE.
                    actualType = gameLcsType == 3 && position == 0 ? PlayerType.AVERAGE
                            : net == null || net.seatIndex == 0 ? type : position == 0 ? PlayerType.HUMAN : PlayerType.REMOTE;
                }
                String name;
                if (net != null) {
                    name = net.playerNames[seat];
                }
                else {
                    name = null;
                }
                // A seat with no network name, or any seat in a local game, takes the name from
                // the profile's matching name field.
                if (name == null) {
                    name = (String)player.nameFields[seat].value;
                }
                // createPlayer gets both the resolved type and the configured type, and the hand
                // is placed by relative position with the pile layout for that position.
                final GameHand hand = gameState.createPlayer(actualType, type, name, seats[position]);
                gameState.players[position] = hand;
                if (net != null) {
                    int engineVersion;
                    if (netEngineVers == null) {
                        engineVersion = 0;
                    }
                    else {
                        engineVersion = netEngineVers[seat];
                    }
                    int flags;
                    if (negotFlags == null) {
                        flags = 0;
                    }
                    else {
                        flags = negotFlags[seat];
                    }
                    // The local seat's engine version and flags go into the shared voice client; a
                    // RemotePlayer stores its own values, and other hands receive none.
                    if (position == 0) {
                        net.engineVersion = engineVersion;
                        net.negotFlags = flags;
                    }
                    else if (hand instanceof RemotePlayer) {
                        final RemotePlayer remotePlayer = (RemotePlayer)hand;
                        remotePlayer.engineVersion = engineVersion;
                        remotePlayer.negotFlags = flags;
                    }
                }
            }
            // The dealer choice is stored as an absolute seat, so it is turned into a relative
            // index to match players.
            gameState.currentPlayer = gameState.toRelativeIndex(player.dealerField.getIntValue());
        }
        // With preserveOrient on, the screen is held to the orientation found at start; otherwise
        // it follows the sensor until an extra view locks it.
        if (this.app.settings.preserveOrient.getBooleanValue()) {
            DeviceCompat.setSensorOrientation(this, this.portrait);
        }
        else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        this.rootLayout = new FrameLayout(this);
        this.boardView = new PCBoardView(this);
        final int sdkInt = DeviceCompat.API_LEVEL;

// We use a reasonable screen size until the BoardView gets laid out.

        if (sdkInt >= 19 || !this.session.preserveOrient.getBooleanValue()) {
            final PCBoardView boardView = this.boardView;
            final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            // Below API 19 both sides become the larger one; for example, 800 by 480 pixels
            // becomes 800 by 800, so the buffers fit either orientation.
            if (sdkInt < 19) {
                width = Math.max(width, height);
                height = width;
            }
            boardView.allocateBuffers(width, height);
        }
        final TableRenderer table = new TableRenderer();
        table.tmpRect = new RectF();
        table.tmpPath = new Path();
        // Index -1 means no card is hovered or pressed, and an animProgress of -1 means no
        // animation is running.
        table.hoverIndex = -1;
        table.pressedIndex = -1;
        table.animProgress = -1.0F;
        // One offset is kept per entry of MenuUtils.copyIds(4) except the last; a table of five
        // entries gives four offsets.
        table.phaseOffsets = new float[MenuUtils.copyIds(4).length - 1];
        table.pileMode = 3;
        table.pileStep = 1;
        table.activity = this;
        table.game = gameState;
        table.boardView = this.boardView;
        final Resources resources = this.getResources();
        table.resources = resources;
        table.cardImages = new CardBitmapCache(this.getApplicationContext());
        final TweakSet tweaks = gameState.host;
        table.styledDeck = !tweaks.plainDeck.getBooleanValue();
        table.deckStyle = tweaks.getDeckStyle(resources);
        // Bitmap arrays start empty, one slot per card and one per seat.
        table.cardBitmaps = new Bitmap[DeckConstants.cardCount];
        Arrays.fill(table.cardBitmaps, null);
        table.avatarBitmaps = new Bitmap[DeckConstants.seatCount];
        Arrays.fill(table.avatarBitmaps, null);
        // initLayout runs before the paints are set up; the colours and paints below do not depend
        // on it.
        table.initLayout();
        table.penaltyColor = CompatHelper.resolveColor(resources, R.color.pickPenlty);
        table.awardColor = CompatHelper.resolveColor(resources, R.color.pickAward);
        table.promptColor = CompatHelper.resolveColor(resources, R.color.pickPrompt);
        table.dimPaint = new Paint();
        table.dimPaint.setColorFilter(DeckConstants.dimFilter);
        table.highlightPaint = new Paint();
        table.highlightPaint.setColorFilter(DeckConstants.highlightFilter);
        table.dealNumberPaint = new TextPaint();
        table.dealNumberPaint.setTextScaleX(CompatHelper.getFloatValue(resources, R.fraction.dealNmbTxtScale));
        final Typeface typeface = Typeface.DEFAULT_BOLD;
        table.dealNumberPaint.setTypeface(typeface);
        table.dealNumberPaint.setColor(CompatHelper.resolveColor(resources, R.color.dealNmbTxt));
        final PorterDuff.Mode mode = PorterDuff.Mode.SCREEN;
        table.dealNumberPaint.setXfermode(new PorterDuffXfermode(mode));
        final Paint.Style style = Paint.Style.STROKE;
        table.dealNumberPaint.setStyle(style);
        final Paint.Join join = Paint.Join.ROUND;
        table.dealNumberPaint.setStrokeJoin(join);
        final Paint.Cap cap = Paint.Cap.ROUND;
        table.dealNumberPaint.setStrokeCap(cap);
        table.dealNumberPaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.game_plhldStkWidth));
        // The emboss filter is used on API levels 5 to 25; elsewhere the deal number gets a
        // dark-grey shadow layer instead.
        if (sdkInt >= 5 && sdkInt < 26) {
            table.dealNumberPaint.setMaskFilter(new EmbossMaskFilter(new float[] {1.0F, 1.0F, 1.0F}, 0.4F, 3.0F, 1.0F));
        }
        else {
            table.dealNumberPaint.setShadowLayer(4.0F, 2.0F, 2.0F, Color.DKGRAY);
        }
        table.glowPaint = new Paint();
        table.glowPaint.setXfermode(new PorterDuffXfermode(mode));
        table.glowPaint.setAlpha(170);
        table.titlePaint = new TextPaint();
        table.titlePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.gtTitleTxtSize));
        table.titlePaint.setTextScaleX(CompatHelper.getFloatValue(resources, R.fraction.gtTitleTxtScaleX));
        table.titlePaint.setTypeface(typeface);
        table.placeholderColor = CompatHelper.resolveColor(resources, R.color.gamePlhld);
        table.placeholderLightColor = CompatHelper.resolveColor(resources, R.color.gamePlhldl);
        table.placeholderPaint = new Paint();
        table.placeholderPaint.setColor(table.placeholderColor);
        table.labelPaint = new Paint();
        table.labelPaint.setTypeface(typeface);
        table.labelPaint.setTextSize(resources.getDimensionPixelSize(2130968720));
        table.labelPaint.setShadowLayer(4.0F, 1.0F, 1.0F, Color.GRAY);
        final Paint.Align align = Paint.Align.CENTER;
        table.labelPaint.setTextAlign(align);
        table.outlinePaint = new Paint();
        table.outlinePaint.setStyle(style);
        table.outlinePaint.setStrokeJoin(join);
        table.outlinePaint.setStrokeCap(cap);
        // Outlines get the same API 5 to 25 emboss limit, but outside that range they get no
        // replacement effect.
        if (sdkInt >= 5 && sdkInt < 26) {
            table.outlinePaint.setMaskFilter(new EmbossMaskFilter(new float[] {1.0F, 1.0F, 1.0F}, 0.4F, 6.0F, 2.5F));
        }
        table.promptPaint = new Paint();
        table.promptPaint.setTypeface(typeface);
        table.promptPaint.setColor(table.promptColor);
        table.promptPaint.setTextSize(resources.getDimensionPixelSize(2130968720));
        table.promptPaint.setShadowLayer(4.0F, 1.0F, 1.0F, Color.GRAY);
        table.promptPaint.setTextAlign(align);
        table.fillPaint = new Paint();
        table.fillPaint.setStyle(Paint.Style.FILL);
        table.plainPaint = new Paint();
        table.fadePaint = new Paint();
        table.fadePaint.setAlpha(192);
        table.showStacks = tweaks.showStacks.getBooleanValue();
        // Stack bitmaps are allocated only when the tweak asks for stacks, and hold one slot fewer
        // than the stack size.
        if (table.showStacks) {
            table.stackBitmaps = new Bitmap[DeckConstants.stackSize - 1];
        }
        final AchievManager achievements = this.app.achievements;
        // Progress is counted only for mode 2 games started through a launcher that uses full
        // networking; the first Achiev whose symbol is 'B' is credited.
        if (lcsType == 2 && netLauncher != null && netLauncher.usingFullNet) {
            Achiev achievement = null;
            for (final Achiev candidate : Achiev.values()) {
                if (candidate.symbol == 'B') {
                    achievement = candidate;
                    break;
                }
            }
            // Achievements are saved only when addProgress returns a positive value.
            if (achievements.addProgress(1, achievement) > 0) {
                achievements.save();
            }
        }
        final TouchKeyController controller = new TouchKeyController(this, netLauncher, gameState, achievements, table, fileName);
        this.game = controller;
        // Options are attached after the controller is built and before the name is described and
        // the hands and tasks are wired, because tasks read game.options in the loop further down.
        gameState.options = ((KingSolo)this.getApplication()).settings;
        gameState.name = gameState.describePlayers(this.getResources());
        final VoiceClient net = gameState.config;
        int i = 0;
        while (i < DeckConstants.seatCount) {
            final GameHand gameHandPlayer = gameState.players[i];
            // Each hand is connected to the activity, renderer and controller before anything is
            // refreshed or registered.
            gameHandPlayer.handleInput(this, table, controller);
            // In a demo game, seat 0 with no name is given the demo name string.
            if (i == 0 && gameState.gameMode == 3) {
                final PlayerScore gamePlayerScore = gameHandPlayer.score;
                if (CompatHelper.isNullOrEmpty(gamePlayerScore.name)) {
                    gamePlayerScore.name = this.getResources().getString(R.string.plrDemoName);
                }
            }
            else if (gameHandPlayer instanceof RemotePlayer) {
                final RemotePlayer remotePlayer = (RemotePlayer)gameHandPlayer;
                net.players.put(net.toGlobalSeat(i), remotePlayer);
            }
            // Hands that are ready in a state restored at or past the DISCARD phase are refreshed
            // with the pending event, so they show the restored position.
            if (gameState.phase.compareTo(GamePhase.DISCARD) >= 0 && gameHandPlayer.ready) {
                gameHandPlayer.refresh(gameState.pendingEvent);
            }
            ++i;
        }

// Tasks share references to the game objects.

        for (final BaseGameTask gameTask : gameState.handlers) {
            // Handlers restored with the state are given the live activity, renderer and
            // controller, and applySettings then runs with the current options.
            gameTask.activity = this;
            gameTask.table = table;
            gameTask.eventBus = controller;
            gameTask.helper = controller.layout;
            gameTask.applySettings(gameTask.game.options);
        }

// Hand the controller to the network session.

        if (net != null) {
            net.game = controller;
        }
        table.controller = controller;

// Cache the seat titles.

        table.seatNames = new String[DeckConstants.seatCount];
        final GameHand[] handArray = table.game.players;
        for (int k = 0; k < DeckConstants.seatCount; ++k) {
            table.seatNames[k] = handArray[k].getTitle(table.resources);
        }
        this.boardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.boardView.setFocusable(true);
        this.boardView.setFocusableInTouchMode(true);
        // The controller handles size, touch and key events for the board, and the board gets
        // focus so keys reach it.
        this.boardView.setOnSizeChangeListener(this.game);
        this.boardView.setOnTouchListener(this.game);
        this.boardView.setOnKeyListener(this.game);
        // Index 0 puts the board at the bottom of the frame, so views added by attachExtraView are
        // drawn over it.
        this.rootLayout.addView(this.boardView, 0);
        this.setContentView(this.rootLayout);
    }

    @Override
    public final void onDestroy() {
        if (this.dialog != null) {
            this.dialog.cancel();
            this.dialog = null;
        }
        try {
            // Unregistering throws if the receiver was never registered, as when onCreate finished
            // early on the duplicate check, so the exception is ignored.
            this.unregisterReceiver(this.menuReceiver);
        }
        catch (Exception ex) {}
        if (this.remoteSession != null) {
            this.remoteSession.disconnect();
        }
        // The game is null when onCreate returned early, and then there is no engine to stop.
        if (this.game != null) {
            final GameLoop gameLoop = this.game.messageQueue;
            // The loop is marked finished before its queue is drained, and notify wakes any thread
            // waiting on the queue's monitor so that it can see the finished state.
            gameLoop.finish();
            synchronized (gameLoop.messages) {
                while (gameLoop.messages.poll() != null) {
                }
                gameLoop.messages.notify();
            }
            final SoundManager cardTheme = this.game.cardTheme;
            cardTheme.timer.cancel();
            if (cardTheme.loader != null) {
                cardTheme.loader.interrupt();
            }
            cardTheme.streams = null;
            if (cardTheme.soundPool != null) {
                cardTheme.soundPool.release();
                cardTheme.soundPool = null;
            }
            final SoundPlayer layout = this.game.layout;
            // SoundEffect constants are enum singletons that outlive this activity, so each
            // playing stream is stopped and its id set back to 0 before the pool is released.
            for (final SoundEffect effect : SoundEffect.values()) {
                final int streamId = effect.streamId;
                if (streamId != 0) {
                    layout.pool.stop(streamId);
                    effect.streamId = 0;
                }
            }
            layout.pool.release();
            final BackgroundWorker worker = this.game.worker;
            // A live worker has its RoundEndTask stopped and is then interrupted, so a thread
            // blocked in a wait wakes up.
            if (worker.isAlive()) {
                final RoundEndTask roundEndTask = (RoundEndTask)worker.target;
                roundEndTask.stop(false);
                worker.interrupt();
            }
        }
        super.onDestroy();
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        switch (keyCode) {
            // Keys other than back and escape keep the default handling.
            default: {
                return super.onKeyDown(keyCode, keyEvent);
            }
            case KeyEvent.KEYCODE_BACK:
            // Both keys are consumed here so the default back action, which would finish the
            // activity, does not run; handleBackPress decides what happens.
            case KeyEvent.KEYCODE_ESCAPE: {
                this.handleBackPress();
                return true;
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (this.remoteSession != null) {
            final VoiceClient remoteSession = this.remoteSession;
            // Action 42 is sent on each pause; message 44 is held back while a child activity is
            // opening.
            remoteSession.sendAction(42);
            if (!this.startingChild) {
                this.remoteSession.send(Message.obtain(null, 44));
            }
        }
        if (this.musicPlaylist != null) {
            // Music is released only when the activity is finishing and music set 3 is not chosen;
            // in all other cases it is only paused.
            if (this.isFinishing() && this.session.musicSetIndex() != 3) {
                this.musicPlaylist.release();
            }
            else {
                this.musicPlaylist.pause();
            }
        }
        final TouchKeyController game = this.game;
        // Activating the message queue and starting its timing happen under the controller's lock,
        // and the result is stored in inputLocked so that onResume knows to stop the timing.
        synchronized (game) {
            game.messageQueue.setActive(true);
            game.inputLocked = game.messageQueue.startTiming();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Density is adjusted again on each resume.
        DeviceCompat.adjustDensity(resources);
        CompatHelper.setNavigationBarHidden(getWindow(), this.session.fullScreen.getBooleanValue());

        // Music resumes unless music set 1 is chosen.
        if (this.musicPlaylist != null && this.session.musicSetIndex() != 1) {
            this.musicPlaylist.resume();
        }
        if (this.remoteSession != null) {
            final VoiceClient remoteSession = this.remoteSession;
            // Action 43 is sent on each resume; message 45 follows only when the voice client
            // reports a qualified player.
            remoteSession.sendAction(43);
            if (remoteSession.hasQualifiedPlayer()) {
                remoteSession.send(Message.obtain(null, 45));
            }
        }
        final TouchKeyController game = this.game;
        synchronized (game) {
            game.messageQueue.setActive(false);
            // Timing is stopped only if onPause started it, as recorded in inputLocked.
            if (game.inputLocked) {
                game.messageQueue.stopTiming();
            }
            // A dirty controller moves focus back one step when the board has focus, and otherwise
            // goes back to the previous trick; the flag is then cleared so this runs once per
            // change.
            if (game.dirty) {
                final TableRenderer board = game.board;
                if (board.hasFocus()) {
                    board.moveFocus(-1);
                }
                else {
                    game.goToPreviousTrick();
                }
                game.dirty = false;
            }
        }
        this.boardView.requestFocus();
    }

    @Override
    public final void onStart() {
        super.onStart();
        ((KingSolo) this.getApplication()).showStartingToast();
        if (remoteSession != null) {
            final VoiceClient voice = remoteSession;
            // The intent names the network package's game service; flags 0 leave out
            // BIND_AUTO_CREATE, so the bind does not create the service, and a failed bind aborts
            // the voice client with code 2.
            voice.serviceIntent = new Intent();
            voice.serviceIntent.setClassName(voice.session.netPackage,
                    "com.calnozo.kingsolo.net.gameserv.GameService");
            voice.serviceIntent.setAction("com.calnozo.kingsolo.net.GAME");
            if (!voice.activity.bindService(voice.serviceIntent, voice.connection, 0)) {
                voice.abort(2);
            }
        }
        synchronized (game) {
            // onStart runs each time the activity comes back to the foreground, and a Thread can
            // be started only once, so the worker is started only while its state is still NEW.
            if (game.worker.getState() == Thread.State.NEW) {
                game.worker.start();
            }
        }
    }
}
