/*
 * Runs a two-row, five-card poker-style side game. onCreate restores state from an encrypted,
 * gzipped save file, then binds views, and an integer phase decides which controls updateControls
 * shows and how onResume and onPause draw the cards. Worker threads are started through the worker
 * field and ended by stopWorker, and they share the paused and configChanging flags; setPaused and
 * onConfigurationChanged call notify on this activity when those flags clear. evaluateHands ranks
 * each row into a BoardState, compares the two rows, sets winnerIndex and moves seriesScore by the
 * stake, and finishSeries adds a finished five-hand series to the totals. Cards are drawn on a
 * PCBoardView's idle canvas and then shown with swapBuffers, and onDestroy saves through GameSaver
 * and recycles the bitmaps.
 */
package com.calnozo.kingsolo.xtra;

import app.game.KeyDispatchListener;

import app.solvirio.CompoundCheckListener;

import app.scoring.DialogClickListener;

import app.restore2.PlayerConfig;

import app.anim.SoundEffect;
import app.anim.SoundPlayer;
import app.anim.SoundManager;
import app.anim.MusicController;
import app.anim.CipherWrapper;
import app.anim.DialogCancelHandler;

import com.calnozo.kingsolo.extra.ui.BoardTouchListener;
import com.calnozo.kingsolo.extra.ui.BoardEventListener;
import com.calnozo.kingsolo.extra.ui.FocusChangeListener;
import com.calnozo.kingsolo.extra.ui.GameStepRunnable;
import com.calnozo.kingsolo.extra.ui.ButtonClickListener;
import com.calnozo.kingsolo.extra.ui.LabelFocusListener;
import com.calnozo.kingsolo.extra.ui.BoardState;
import com.calnozo.kingsolo.extra.ui.RankedHand;
import com.calnozo.kingsolo.extra.SuitCandidate;
import com.calnozo.kingsolo.extra.ui.MessageScroller;
import com.calnozo.kingsolo.extra.ui.CardAnimationThread;
import com.calnozo.kingsolo.extra.ui.DelayedActionThread;
import com.calnozo.kingsolo.extra.ui.GameSaver;

import ai.CardOdds;
import ai.GameTables;

import app.compat.DeviceCompat;
import app.compat.CompatHelper;

import app.game.toast.StyledToast;
import app.game.toast.ResToastRunnable;

import app.game.settings.Settings;
import app.game.settings.CardStyle;

import app.game.config.DeckConstants;

import app.game.view.CardBitmapCache;

import app.game.util.MenuUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.game.GameMenuActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * All game state sits in public fields, and each listener, runnable and worker thread built below
 * is given this activity.
 */
public class ExtraActivity extends Activity {
    /**
     * Layout ids of the two player rows; index i here matches tableCards[i], cardGroups[i],
     * cardBoards[i], results[i] and boardDirty[i].
     */
    public static final int[] ROW_IDS = {R.id.row1, R.id.row2};
    /**
     * The second factor is about 0.7071, so applying it twice halves a length.
     */
    public static final float[] SCALE_FACTORS = {1f, (float)Math.sqrt(0.5)};

    /**
     * Source of the shuffle in dealCards.
     */
    public final SecureRandom random = new SecureRandom();
    /**
     * Half of the width that bindViews reads from a dimension resource; isAtPoint compares it
     * under the lock, so a rebind that changes it stops a running animateFlip.
     */
    public float halfCardWidth;
    public float halfCardHeight;
    /**
     * Raw board width from bindViews; sheets are scaled by boardWidth * 0.00125, so 800 gives a
     * scale of 1.0.
     */
    public float boardWidth;
    /**
     * Top-left corner of the first card slot on each card board, computed at the end of bindViews.
     */
    public float startX;
    public float startY;
    /**
     * Horizontal step from one card to the next: the card width plus 3% of boardWidth.
     */
    public float cardWidthPx;
    public float cornerRadius;
    /**
     * "cs_" plus the current style's suffix; onActivityResult compares it with the new value to
     * decide whether the card sheets must be reloaded.
     */
    public String cardSetKey;
    public Bitmap backBitmap;
    /**
     * Drawn for any card whose index is at or above DeckConstants.cardCount (see cardBitmap).
     */
    public Bitmap faceBitmap;
    public String cardSetName;

    /**
     * "jkr_nl" for style ordinal 3, "jkr_ru" for 4 and "jkr" for any other; it picks the
     * faceBitmap image.
     */
    public String faceSetKey;
    public String cardBackKey;
    public boolean destroyed = false;
    public KingSolo app;
    public Settings settings;
    public int awardColor;
    public int penaltyColor;
    public MusicController music;
    public SoundPlayer soundPlayer;
    /**
     * Created by CardOdds.createAnimator; finishSeries loads the end-of-series sound through it
     * and onActivityResult updates its volume.
     */
    public SoundManager vibrator;
    public boolean soundOn;

    /**
     * The four option flags are saved as bits 1, 2, 8 and 0x10 of the save-file flags word, and
     * bit 4 there marks that card data follows.
     */
    public boolean passBidding;
    public boolean faceUp;
    public boolean cardPosition;
    public boolean takesAll;

    /**
     * Current game step. Phase 1 shows the options, startBidding sets 2, pass bidding waits in 4,
     * startPassBidding sets 6, and onResume redraws results in 7.
     */
    public int phase;
    /**
     * Incremented once for each completed series in finishSeries.
     */
    public int gamesWon;
    public int totalScore;
    public int seriesScore;
    /**
     * Award of the last hand (+stake or -stake), or the series total right after finishSeries;
     * evaluateHands only scores while it is 0, so evaluating the same hand again does not count it
     * twice.
     */
    public int lastAward;
    /**
     * Zero-based hand number inside the current five-hand series.
     */
    public int handIndex;
    public GameSaver restorer;
    public String rulesText;

    /**
     * Cards left to deal, or null when no deck is in play; updateControls deals from it with poll.
     */
    public LinkedList<PlayingCard> deck;
    /**
     * Two rows of five cards; tableCards[0][0] being null is how onCreate detects that no hand is
     * on the table.
     */
    public PlayingCard[][] tableCards;
    public boolean portrait;
    public CardBitmapCache cardImages;
    /**
     * These three flags are read and written through the synchronized methods below, so worker
     * threads see the UI thread's changes.
     */
    public boolean configChanging = false;
    public boolean paused = false;
    public boolean wasPaused;
    /**
     * Actual card size reported by cardImages after the sheets are loaded, not the raw dimension.
     */
    public int cardWidth;
    public int cardHeight;
    public ViewGroup[] cardGroups;
    public PCBoardView[] cardBoards;
    /**
     * drawAllHands and onResume only draw boards whose flag is true; bindViews clears all flags
     * for the freshly bound boards.
     */
    public boolean[] boardDirty;
    public PCBoardView messageBoard;
    /**
     * One evaluated hand per row, filled by evaluateHands and cleared at each new round.
     */
    public BoardState[] results;
    /**
     * -1 means none; winnerIndex stays -1 when the two hands tie completely.
     */
    public int leaderIndex = -1;
    public int winnerIndex = -1;
    /**
     * Tie-break cards collected by SuitCandidate.compare, indexed by row, or null when no
     * tie-break card was found.
     */
    public PlayingCard[] winningCards;
    /**
     * Starts at 10; applyStakeInput only ever replaces it with a positive number.
     */
    public int stake = 10;
    /**
     * When not 0, it is shown in brackets after the hand number in the series label.
     */
    public int bidRound = 0;
    public int bidLimit = Integer.MAX_VALUE;
    /**
     * The one thread this activity tracks; stopWorker interrupts it and drops the reference.
     */
    public Thread worker;
    /**
     * Outline colour for jokers and matched cards; tieBreakPaint outlines the tie-break card.
     */
    public Paint highlightPaint;
    public Paint tieBreakPaint;
    public Resources resources;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (KingSolo)getApplication();
        // The application flag lets other screens see that a game screen is open until onDestroy
        // clears it.
        settings = app.settings;
        app.hasInsideGame = true;

        // Density is adjusted before the resources are read, so the portrait check uses the
        // adjusted values.
        DeviceCompat.adjustDensity(getResources());
        portrait = DeviceCompat.isPortrait(resources = getResources());
        soundOn = settings.autoSave.getBooleanValue();
        // With preserveOrient set, the screen stays in the orientation it has now; otherwise the
        // system chooses.
        if (settings.preserveOrient.getBooleanValue()) {
            DeviceCompat.setSensorOrientation(this, portrait);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        MusicController mgr = music = app.musicPlayer;
        // The shared music player is released when the music setting index is 2.
        if ((mgr != null) && (settings.musicSetIndex() == 2)) mgr.releasePlayer();
        float volume = settings.soundVolumeFraction();
        soundPlayer = new SoundPlayer(this, volume);
        vibrator = CardOdds.createAnimator(this, volume);

        int styleIndex = settings.cardSet.getIntValue();
        CardStyle[] styles = CardStyle.values();
        // An out-of-range style index gives null here.
        CardStyle style = (styleIndex >= 0 && styleIndex < styles.length) ? styles[styleIndex] : null;
        cardSetKey = "cs_" + style.suffix;
        cardSetName = style.getSheetName();
        cardBackKey = settings.cardBack.formatLabel();
        cardImages = new CardBitmapCache(getApplicationContext());

        // valueColor, declared lower down, is the colour scoreText uses for a score of 0.
        awardColor = CompatHelper.resolveColor(resources, R.color.pickAward);
        penaltyColor = CompatHelper.resolveColor(resources, R.color.pickPenlty);
        valueColor = CompatHelper.resolveColor(resources, R.color.cfgValue);
        // Every table slot starts empty, so a game with nothing restored has no hand on the table.
        tableCards = new PlayingCard[2][5];
        for (PlayingCard[] row : tableCards) {
            Arrays.fill(row, null);
        }
        highlightPaint = new Paint();
        highlightPaint.setColor(CompatHelper.resolveColor(resources, R.color.gamePlhld));
        tieBreakPaint = new Paint();
        tieBreakPaint.setColor(CompatHelper.resolveColor(resources, R.color.xtraTieBrk));
        // Every row starts without an evaluated hand.
        Arrays.fill((results = new BoardState[2]), null);

        // The layout must be set before bindViews and refreshLayout look up views.
        setContentView(R.layout.xtra);

        cardGroups = new ViewGroup[2];
        cardBoards = new PCBoardView[2];
        Arrays.fill((boardDirty = new boolean[2]), false);
        // The saver keeps this activity and a CipherWrapper built from GameSaver.KEY; the same
        // cipher decrypts both the rules asset and the save file below.
        GameSaver saver = new GameSaver();
        saver.activity = this;
        CipherWrapper cipher = saver.cipher = new CipherWrapper(GameSaver.KEY, null);
        restorer = saver;

        // the rules text is stored encrypted in the assets
        InputStream in = null;
        ByteArrayOutputStream out = null;
        String text;
        // The decrypted asset is copied byte by byte and turned into a String with the platform
        // default charset; any failure leaves rulesText null.
        try {
            in = cipher.decryptStream(getAssets().open("xtra.dat", 3));
            out = new ByteArrayOutputStream();
            int read;
            while ((read = in.read()) != -1) {
                out.write(read);
            }
            text = new String(out.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            text = null;
        }
        // Both streams are closed no matter how the read ended, and errors while closing are
        // ignored.
        if (out != null) {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
        rulesText = text;

        // restore the saved game, if any
        boolean restored = false;
        // Fields are read in a fixed order and width: short version, int, int flags, five shorts,
        // three ints, then optional card data. Any read out of step with the file throws and lands
        // in the general catch.
        ExtraActivity activity = restorer.activity;
        ObjectInputStream stream = null;
        FileInputStream file = null;
        try {
            stream = new ObjectInputStream(new GZIPInputStream(restorer.cipher.decryptStream(file = activity.openFileInput("Pokobet.dat"))));
            // Only version 1 is read; any other version shows an error with the found and expected
            // numbers and leaves restored false, so a fresh game starts without deleting the file.
            short version = stream.readShort();
            if (version != 1) {
                StyledToast.showError(activity, R.string.msgRstrVers, R.string.srXtra, (int)version, 1);
            } else {
                // This int is read and dropped so the stream stays in step.
                stream.readInt();
                // For example flags 0x0D (1 + 4 + 8) restore passBidding and cardPosition and say
                // card data follows.
                int flags = stream.readInt();
                activity.passBidding = ((flags & 1) != 0);
                activity.faceUp = ((flags & 2) != 0);
                boolean hasCards = ((flags & 4) != 0);
                activity.cardPosition = ((flags & 8) != 0);
                activity.takesAll = ((flags & 0x10) != 0);
                // The stored short indexes the table from MenuUtils.copyIds(7); an index outside
                // it throws, and the catch below deletes the file.
                activity.phase = MenuUtils.copyIds(7)[stream.readShort()];
                activity.handIndex = stream.readShort();
                activity.lastAward = stream.readShort();
                activity.stake = stream.readShort();
                activity.bidRound = stream.readShort();
                activity.gamesWon = stream.readInt();
                activity.seriesScore = stream.readInt();
                activity.totalScore = stream.readInt();
                // Without bit 4 the table stays all null, which sends the restore below into its
                // empty-table case.
                if (hasCards) {
                    activity.leaderIndex = stream.readInt();
                    activity.winnerIndex = stream.readInt();
                    // Two ints that are read and dropped.
                    stream.readInt();
                    stream.readInt();
                    for (int i=0; i<2; ++i) {
                        activity.tableCards[i] = (PlayingCard[])stream.readObject();
                    }
                    // A boolean says whether a deck array follows; false leaves deck null.
                    activity.deck = stream.readBoolean()
                            ? new LinkedList<PlayingCard>(Arrays.asList((PlayingCard[])stream.readObject()))
                            : null;
                }
                restored = true;
            }
        } catch (FileNotFoundException e) {
            // nothing saved yet
        } catch (Exception e) {
            // Any other failure shows the exception and deletes the save file, so the next start
            // does not fail the same way.
            e.printStackTrace();
            StyledToast.showException(activity, e, R.string.msgRstrFail, R.string.srXtra);
            activity.deleteFile("Pokobet.dat");
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
        if (file != null) {
            try {
                file.close();
            } catch (Exception e) {
            }
        }

        // Results and the tie-break cards are not saved. With an empty table, a phase past 4 by
        // MenuUtils.subtractChecked moves on to the next hand (and may close the series) without
        // touching the UI, then returns to phase 1. With cards, phase 7 or later evaluates the
        // hands again, and the nonzero saved lastAward stops that from scoring twice.
        if (restored) {
            if (tableCards[0][0] == null) {
                if (MenuUtils.subtractChecked(phase, 4) > 0) finishSeries(false);
                phase = 1;
            } else {
                if (MenuUtils.subtractChecked(phase, 7) >= 0) evaluateHands();
            }
        } else {
            // A fresh series: counters at zero, stake 10, phase 1.
            gamesWon = handIndex = totalScore = seriesScore = bidRound = 0;
            lastAward = 0;
            stake = 10;
            phase = 1;
        }

        // bindViews comes first because the update methods use the views and listeners it binds.
        bindViews();
        updateControls();
        updateSeriesInfo();
        updateTotalInfo();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        app.hasInsideGame = false;
        destroyed = true;
        // In phase 4 a stake typed into the field is kept before the state is saved.
        if (phase == 4) applyStakeInput();

        DeviceCompat.clearShowWhenLocked(this);

        // The worker is interrupted before the state is written.
        stopWorker();

        restorer.save(false);

        // Bitmaps are recycled and the fields set to null so nothing later draws with a recycled
        // bitmap from this activity.
        CardBitmapCache cardCache = cardImages;
        if (cardCache != null) {
            cardCache.recycle();
            cardImages = null;
        }
        Bitmap bitmap = backBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            backBitmap = null;
        }
        bitmap = faceBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            faceBitmap = null;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        app.showStartingToast();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Existing comment below; phase 7 is handled on its own because rows show evaluated
        // results rather than plain faces or backs.
        int current = phase;
        // During phases 2 and 3 the cards are drawn face up on resume, and in phase 7 as their
        // results show them. onPause shows them face down while the screen is hidden.
        boolean down = !((current == 2) || (current == 3));
        if (current == 7) {
            // Only rows flagged dirty are redrawn, each with its result label and highlights.
            for (int i = 0; i < 2; ++i) if (boardDirty[i]) showResult(i);
        } else {
            drawAllHands(down, false);
        }
        // Puts back the pause state saved in onPause; passing false also wakes anything waiting on
        // this activity.
        setPaused(wasPaused);

        MusicController mgr = music;
        // Music resumes unless the music setting index is 1.
        if ((mgr != null) && (settings.musicSetIndex() != 1)) {
            mgr.resume();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The game's own pause state is kept so that onResume restores it instead of always
        // unpausing.
        wasPaused = paused;
        setPaused(true);
        int current = phase;
        // Cards shown face up during phases 2 and 3 are turned face down while the screen is
        // hidden.
        if ((current == 2) || (current == 3)) {
            drawAllHands(true, false);
        }

        MusicController mgr = music;
        if (mgr != null) {
            // The player is released when the activity is finishing, unless the music setting
            // index is 3; otherwise it only pauses.
            if ((isFinishing()) && (settings.musicSetIndex() != 3)) {
                mgr.releasePlayer();
            } else {
                mgr.pause();
            }
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the Menu key and the M key open the game menu; every other key goes to the default
        // handling.
        if ((keyCode != KeyEvent.KEYCODE_MENU) && (keyCode != KeyEvent.KEYCODE_M)) {
            return super.onKeyDown(keyCode, event);
        }
        // Request code 222 is matched in onActivityResult, and the boolean extra tells the menu it
        // was opened from this game.
        startActivityForResult(new Intent(this, GameMenuActivity.class).putExtra("com.calnozo.kingsolo.Extra", true),
                222);
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0 means no command was chosen.
        int command = 0;
        if (requestCode == 222) {
            if ((resultCode == RESULT_OK) && (data != null)) {
                // A missing item gives -1, and the range check keeps any out-of-range item at
                // command 0.
                int item = data.getIntExtra("com.calnozo.kingsolo.ItmCmd", -1);
                int[] commands = MenuUtils.copyIds(8);
                if ((item >= 0) && (item < commands.length)) {
                    command = commands[item];
                }
                if (command != 0) {
                    // Ordinal 1 opens settings with request code 666; ordinal 3 skips to the next
                    // track when music is not off under setting index 1.
                    int ordinal = MenuUtils.toZeroBased(command);
                    if (ordinal == 1) {
                        app.dismissStartingToast(this, R.string.msgStrtStng);
                        startActivityForResult(new Intent(this, SettingsActivity.class)
                                .putExtra("com.calnozo.kingsolo.InsideGame", true)
                                .putExtra("com.calnozo.kingsolo.Extra", true), 666);
                    } else if ((ordinal == 3) && (music != null) && (settings.musicSetIndex() != 1)) {
                        music.next();
                    }
                }
            }
        } else if ((requestCode == 666) && (resultCode == RESULT_OK) && (data != null)
                && data.getBooleanExtra("com.calnozo.kingsolo.SettingsChanged", false)) {
            if (settings.preserveOrient.getBooleanValue()) {
                DeviceCompat.setSensorOrientation(this, portrait);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
            // Backgrounds are rebuilt so a changed board colour shows at once.
            refreshLayout();
            float volume = settings.soundVolumeFraction();
            soundPlayer.volume = volume;
            vibrator.setVolume(volume);
            soundOn = settings.autoSave.getBooleanValue();
            music.setSource((String)settings.musicFolder.value, settings.musicShuffle.getBooleanValue(), false);
            if (settings.musicSetIndex() != 1) {
                music.resume();
            }

            // A new sheet key reloads every sheet; the same key with a new sheet name reloads only
            // that sheet. Both use scale boardWidth * 0.00125, for example 1.0 at a width of 800.
            int styleIndex = settings.cardSet.getIntValue();
            CardStyle[] styles = CardStyle.values();
            CardStyle style = (styleIndex >= 0 && styleIndex < styles.length) ? styles[styleIndex] : null;
            String setKey = "cs_" + style.suffix;
            String setName = style.getSheetName();
            if (!setKey.equals(cardSetKey)) {
                cardSetKey = setKey;
                cardSetName = setName;
                cardImages.loadSheets(boardWidth * 0.00125f, setKey, setName);
            } else if (!setName.equals(cardSetName)) {
                cardSetName = setName;
                cardImages.loadSheet(setName, boardWidth * 0.00125f, CardBitmapCache.sheetConfig,
                        DeckConstants.numberRanks, 4);
            }
            // The card back is reloaded only when its label changed.
            String backKey = settings.cardBack.formatLabel();
            if (!backKey.equals(cardBackKey)) {
                cardBackKey = backKey;
                backBitmap = CardOdds.loadScaledBitmap(this, cardWidth, cardHeight, backKey);
            }
            // The face-set key is picked as in bindViews; the old face bitmap is recycled before
            // the new one replaces it.
            int faceIndex = settings.cardSet.getIntValue();
            CardStyle[] faceStyles = CardStyle.values();
            int ordinal = ((faceIndex >= 0 && faceIndex < faceStyles.length) ? faceStyles[faceIndex] : null).ordinal();
            String faceSetKey;
            switch (ordinal) {
            case 3:
                faceSetKey = "jkr_nl";
                break;
            case 4:
                faceSetKey = "jkr_ru";
                break;
            default:
                faceSetKey = "jkr";
            }
            if (!faceSetKey.equals(this.faceSetKey)) {
                this.faceSetKey = faceSetKey;
                Bitmap bitmap = faceBitmap;
                if (bitmap != null) {
                    bitmap.recycle();
                }
                faceBitmap = CardOdds.loadScaledBitmap(this, cardWidth, cardHeight, this.faceSetKey);
            }
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        // The application is taken from the base context because this runs before onCreate, and
        // the wrapped context carries the app's chosen locale.
        KingSolo app = (KingSolo)base.getApplicationContext();
        super.attachBaseContext(DeviceCompat.wrapLocale(base, app.locale));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // The flag is set and cleared under the same lock that isConfigChanging uses, and notify
        // wakes a thread waiting on this activity once the change is done.
        synchronized(this) {
            configChanging = true;
        }
        super.onConfigurationChanged(newConfig);
        DeviceCompat.adjustDensity(getResources());
        // Resources are rebuilt for the app's locale, because the configuration change may have
        // reset them.
        resources = DeviceCompat.createLocalizedResources(this, app.locale);
        boolean portrait = DeviceCompat.isPortraitConfig(newConfig);
        // The layout is inflated and bound again only when the orientation flips; other changes
        // keep the current views.
        if (portrait != this.portrait) {
            setContentView(R.layout.xtra);
            this.portrait = portrait;
            bindViews();
            updateControls();
            updateSeriesInfo();
            updateTotalInfo();
        }
        synchronized(this) {
            configChanging = false;
            notify();
        }
    }

    public final void bindViews() {
        // refreshLayout also sets messageBoard, which the listener setup below uses.
        refreshLayout();
        // Row i shows the player name from nameFields[i + 1].
        PlayerConfig config = PlayerConfig.load(this);

        View view = findViewById(R.id.scrCrnt);
        view.setOnClickListener(onScoreClick);
        view = findViewById(R.id.scrTotal);
        view.setOnClickListener(onScoreClick);

        (messageBoard = (PCBoardView)findViewById(R.id.message)).setOnSizeChangeListener(onBoardSizeChange);
        messageBoard.setOnTouchListener(onBoardTouch);
        messageBoard.setOnFocusChangeListener(onBoardFocusChange);
        messageBoard.setOnKeyListener(onBoardKey);

        ViewGroup row;
        for (int i=0; i<2; ++i) {
            row = (ViewGroup)findViewById(ROW_IDS[i]);
            cardGroups[i] = row;
            view = row.findViewById(R.id.content);
            view.setOnClickListener(onCardClick);
            view.setOnFocusChangeListener(onCardFocusChange);
            TextView label = (TextView)row.findViewById(R.id.label);
            label.setText((String)config.nameFields[i+1].value);
            (cardBoards[i] = (PCBoardView)row.findViewById(R.id.value)).setOnSizeChangeListener(onCardBoardSizeChange);
            boardDirty[i] = false;
        }

        (row = (ViewGroup)findViewById(R.id.btns)).findViewById(R.id.clear).setOnClickListener(onClearClick);
        row.findViewById(R.id.apply).setOnClickListener(onApplyClick);
        row = (ViewGroup)findViewById(R.id.dtls);
        row.findViewById(R.id.apply).setOnClickListener(onDetailApplyClick);
        row.findViewById(R.id.clear).setOnClickListener(onDetailClearClick);
        ((TextView)row.findViewById(R.id.btVal)).setText(String.valueOf(stake));

        // Each box is checked before its listener is attached, so setting the saved value does not
        // fire onOptionChanged.
        CheckBox cbox = (CheckBox)findViewById(R.id.cbox);
        cbox.setChecked(passBidding);
        cbox.setOnCheckedChangeListener(onOptionChanged);
        cbox = (CheckBox)findViewById(R.id.chtFaceUp);
        cbox.setChecked(faceUp);
        cbox.setOnCheckedChangeListener(onOptionChanged);
        cbox = (CheckBox)findViewById(R.id.chtCardPos);
        cbox.setChecked(cardPosition);
        cbox.setOnCheckedChangeListener(onOptionChanged);
        cbox = (CheckBox)findViewById(R.id.chtTakesAll);
        cbox.setChecked(takesAll);
        cbox.setOnCheckedChangeListener(onOptionChanged);

        // These two dimension values set the half sizes and boardWidth; the card size itself is
        // then taken from the loaded sheet.
        int cardWidth = resources.getDimensionPixelSize(2130968733);
        int cardHeight = resources.getDimensionPixelSize(2130968730);
        halfCardWidth = cardWidth * 0.5f;
        halfCardHeight = cardHeight * 0.5f;
        float bWidth = this.boardWidth = (float)cardWidth;
        cardImages.loadSheets(bWidth * 0.00125f, cardSetKey, cardSetName);
        this.cardWidth = cardWidth = cardImages.cardWidth;
        this.cardHeight = cardHeight = cardImages.cardHeight;
        // For example, a board 800 wide with 100-wide cards gives cornerRadius 10 and cardWidthPx
        // 124.
        cornerRadius = cardWidth * 0.1f;
        cardWidthPx = bWidth * 0.03f + (float)cardWidth;
        backBitmap = CardOdds.loadScaledBitmap(this, cardWidth, cardHeight, cardBackKey);
        int styleIndex = settings.cardSet.getIntValue();
        CardStyle[] styles = CardStyle.values();
        int ordinal = ((styleIndex >= 0 && styleIndex < styles.length) ? styles[styleIndex] : null).ordinal();
        String faceSetKey;
        switch (ordinal) {
        case 3:
            faceSetKey = "jkr_nl";
            break;
        case 4:
            faceSetKey = "jkr_ru";
            break;
        default:
            faceSetKey = "jkr";
        }
        this.faceSetKey = faceSetKey;
        // The face bitmap is scaled to the sheet's card size, like the back bitmap.
        faceBitmap = CardOdds.loadScaledBitmap(this, this.cardWidth, this.cardHeight, faceSetKey);

        // Centres the five cards: their span is four steps plus one card. With 800, 124 and 100
        // that is (800 - 596) / 2 = 102, and startY is 24.
        startX = (bWidth - (4 * cardWidthPx + cardWidth)) * 0.5f;
        startY = (bWidth * 0.03f);
    }

    public final void refreshLayout() {
        app.applyBackground(this, R.id.root, false);

        GradientDrawable background = (GradientDrawable)CompatHelper.loadDrawable(resources, 2131034177);
        // The frame stroke is the board colour at 75% brightness.
        background.setStroke(resources.getDimensionPixelSize(R.dimen.stnFrmStkWidth), CompatHelper.scaleBrightness(settings.boardColour(), 0.75f));
        // The frame goes on the message board's parent, not on the board itself.
        CompatHelper.setViewBackground((View)(messageBoard = (PCBoardView)findViewById(R.id.message)).getParent(), background);

        for (int i=0; i<2; ++i) {
            // Each row gets its own drawable made from the shared constant state, so the views do
            // not share one drawable instance.
            CompatHelper.setViewBackground((ViewGroup)findViewById(ROW_IDS[i]), background.getConstantState().newDrawable());
        }
    }

    public final void updateControls() {
        ViewGroup buttons, detail;
        View rows = findViewById(R.id.rows);
        View options = (View)messageBoard.getParent();
        View series = findViewById(R.id.scrCrnt);
        View edit = findViewById(R.id.appearLst);

        TextView award;
        switch (phase) {
        case 1:
            // Before the first hand of a series, the score box is hidden and the passBidding and
            // faceUp boxes can still be changed; once play starts they are locked.
            boolean initial = (handIndex <= 0);

            rows.setVisibility(View.INVISIBLE);
            series.setVisibility(initial ? View.INVISIBLE : View.VISIBLE);
            options.setVisibility(View.VISIBLE);
            edit.setVisibility(View.VISIBLE);

            edit.findViewById(R.id.cbox).setEnabled(initial);
            edit.findViewById(R.id.chtFaceUp).setEnabled(initial);
            break;
        default:
            options.setVisibility(View.INVISIBLE);
            edit.setVisibility(View.INVISIBLE);
            series.setVisibility(View.VISIBLE);
            rows.setVisibility(View.VISIBLE);

            int descrType;
            for (int i=0; i<2; ++i) {
                View row = cardGroups[i];
                award = (TextView)row.findViewById(R.id.descr);
                View view = row.findViewById(R.id.content);

                // Default row highlight; cases below clear it or replace it.
                int background = 2131034124;
                switch (MenuUtils.toZeroBased(phase)) {
                case 3:
                    // With passBidding, five cards per row are dealt from the deck, which is
                    // created if needed, and drawn face up only when faceUp is set; otherwise the
                    // deck is dropped and backs are drawn. poll returns null on an empty deck, and
                    // drawHand leaves null slots blank.
                    if (passBidding) {
                        if (deck == null) dealCards();
                        for (int j=0; j<5; ++j) {
                            tableCards[i][j] = deck.poll();
                        }
                        drawAllHands(!faceUp, true);
                    } else {
                        if (deck != null) {
                            deck.clear();
                            deck = null;
                        }
                        drawAllHands(true, true);
                    }
                    // fall through
                case 1:
                // Only the leader's row keeps the highlight background; no hand label is shown.
                case 5:
                    // only the leader's row is marked
                    descrType = 0;
                    if (leaderIndex != i) background = 0;
                    break;
                case 6:
                    // The deck is dropped, and the label shows the evaluated hand, which needs
                    // results[i] to be set.
                    if (deck != null) {
                        deck.clear();
                        deck = null;
                    }
                    descrType = GameTables.labelRes(results[i].type);
                    // Leader and winner gets one background, a winner who is not the leader gets
                    // another, and any other row gets none.
                    if (leaderIndex == i) {
                        if (winnerIndex == i) background = 2131034125;
                    } else if (winnerIndex == i) {
                        background = 2131034126;
                    } else {
                        background = 0;
                    }
                    break;
                default:
                    descrType = 0;
                    background = 0;
                }
                view.setBackgroundResource(background);
                if (descrType == 0) {
                    award.setVisibility(View.INVISIBLE);
                } else {
                    award.setText(descrType);
                    award.setVisibility(View.VISIBLE);
                }
            }
            break;
        }

        getWindow();
        // While MenuUtils.subtractChecked(phase, 4) is negative, the screen may show over the lock
        // screen.
        if (MenuUtils.subtractChecked(phase, 4) < 0) {
            DeviceCompat.setShowWhenLocked(this);
        } else {
            DeviceCompat.clearShowWhenLocked(this);
        }

        buttons = (ViewGroup)findViewById(R.id.btns);
        View clear = buttons.findViewById(R.id.clear);
        ImageView apply = (ImageView)buttons.findViewById(R.id.apply);
        award = (TextView)buttons.findViewById(R.id.info);
        detail = (ViewGroup)findViewById(R.id.dtls);
        switch (MenuUtils.toZeroBased(phase)) {
        case 1:
            // Entering this state resets the hand award so the next evaluateHands can score.
            lastAward = 0;
            setCardsFocusable(false);

            buttons.setVisibility(View.VISIBLE);
            clear.setVisibility(View.INVISIBLE);
            award.setVisibility(View.INVISIBLE);
            apply.setVisibility(View.VISIBLE);
            apply.setImageResource(2131034164);
            detail.setVisibility(View.INVISIBLE);
            break;
        case 0:
            buttons.setVisibility(View.VISIBLE);
            // Clear is offered only when there is something to clear: a finished series or a
            // positive total.
            clear.setVisibility((gamesWon > 0) || (totalScore > 0) ? View.VISIBLE : View.INVISIBLE);
            apply.setVisibility(View.VISIBLE);
            apply.setImageResource(2131034165);
            showAward(award);
            detail.setVisibility(View.INVISIBLE);
            break;
        case 2:
            setCardsFocusable(false);

            buttons.setVisibility(View.INVISIBLE);
            detail.setVisibility(View.INVISIBLE);
            break;
        case 3:
            lastAward = 0;
            setCardsFocusable(true);

            buttons.setVisibility(View.INVISIBLE);
            detail.setVisibility(View.VISIBLE);
            // The detail clear button is offered only without takesAll and before the second bid
            // round.
            detail.findViewById(R.id.clear).setVisibility(((!takesAll) && (bidRound < 2)) ? View.VISIBLE : View.INVISIBLE);
            break;
        case 4:
            setCardsFocusable(false);

            detail.setVisibility(View.INVISIBLE);
            clear.setVisibility(View.INVISIBLE);
            apply.setVisibility(View.INVISIBLE);
            award.setVisibility(View.VISIBLE);
            award.setText(R.string.msgPassBidding);
            buttons.setVisibility(View.VISIBLE);
            break;
        case 5:
            setCardsFocusable(false);

            detail.setVisibility(View.INVISIBLE);
            buttons.setVisibility(View.INVISIBLE);
            showAward(award);
            break;
        case 6:
            setCardsFocusable(false);

            detail.setVisibility(View.INVISIBLE);
            buttons.setVisibility(View.VISIBLE);
            clear.setVisibility(View.INVISIBLE);
            apply.setVisibility(View.VISIBLE);
            apply.setImageResource(2131034153);
            showAward(award);
            break;
        }
    }

    /**
     * Updates the focus state of all content views in the game area.
     */
    public final void setCardsFocusable(boolean focusable) {
        View view;
        int[] idArray = ROW_IDS;
        for (int i=0; i<2; ++i) {
            view = ((ViewGroup)findViewById(idArray[i])).findViewById(R.id.content);
            view.setFocusable(focusable);
            // Calling the focus listener with false clears any focus display it left on the row.
            if (!focusable) onCardFocusChange.onFocusChange(view, false);
        }
    }

    public final void showAward(TextView award) {
        // An award of 0 hides the label; otherwise it shows the signed, coloured score.
        if (lastAward != 0) {
            award.setVisibility(View.VISIBLE);
            award.setText(scoreText(lastAward));
        } else {
            award.setVisibility(View.INVISIBLE);
        }
    }

    public final void dealCards() {
        int arrangementLen = DeckConstants.cardCount;
        // Without cardPosition one extra index, DeckConstants.cardCount, is added, and cardBitmap
        // and evaluateHands treat it as a joker; with N deck cards the shuffle covers N + 1
        // indices.
        if (!cardPosition) ++arrangementLen;
        int[] arrangement = CompatHelper.shuffledIndices(random, arrangementLen);
        deck = new LinkedList<PlayingCard>();
        for (int i=0; i<arrangementLen; ++i) {
            deck.add(new PlayingCard(arrangement[i]));
        }
    }

    public final void drawAllHands(boolean faceDown, boolean erase) {
        for (int i=0; i<2; ++i) {
            // Rows not flagged dirty are skipped.
            if (boardDirty[i]) drawHand(i, cardBoards[i], faceDown, erase, null, null);
        }
    }

    /**
     * When faceDown is true, this method draws card backs and ignores the table cards. tbKey is the
     * tie-break card, which is outlined in the tie-break colour. Jokers and cards in tbHand are
     * outlined in the highlight colour.
     */
    public final void drawHand(int player, PCBoardView board, boolean faceDown, boolean erase, PlayingCard[] tbHand, PlayingCard tbKey) {
        // Drawing goes to the idle buffer and only shows after swapBuffers below.
        Canvas c = board.getIdleCanvas();
        if (erase) c.drawColor(0, PorterDuff.Mode.CLEAR);

        float x = startX;
        // Highlight margin is 40% of the gap between cards, but never below 2; a gap of 24 gives
        // 9.6.
        float highlightPadding = Math.max(2f, (cardWidthPx - cardWidth) * 0.4f);
        Bitmap b;
        RectF r = new RectF(0, 0, cardWidth+2*highlightPadding, cardHeight+2*highlightPadding);

        Paint p;
        PlayingCard card;
        boolean tiebreak;
        boolean isTrump;
        for (int i=0; i<5; ++i) {
            if (faceDown) {
                b = backBitmap;
                tiebreak = isTrump = false;
            } else {
                card = tableCards[player][i];
                if (card != null) {
                    b = cardBitmap(card);
                    // The tie-break card takes priority over the joker and matched-card highlight;
                    // a null tbKey never matches.
                    tiebreak = card.equals(tbKey);
                    if (!tiebreak) {
                        // Highlights need tbHand; without it no card is outlined, even a joker.
                        isTrump = ((tbHand != null) &&
                                ((card.getIndex() >= DeckConstants.cardCount) || (CompatHelper.indexOfObject(tbHand, card) >= 0)));
                    } else {
                        isTrump = false;
                    }
                } else {
                    b = null;
                    tiebreak = isTrump = false;
                }
            }
            if (b != null) {
                if (tiebreak) {
                    p = tieBreakPaint;
                } else if (isTrump) {
                    p = highlightPaint;
                } else {
                    p = null;
                }
                if (p != null) {
                    // The outline rectangle is moved so it surrounds the card by the padding on
                    // every side.
                    r.offsetTo(x - highlightPadding, startY - highlightPadding);
                    c.drawRoundRect(r, cornerRadius, cornerRadius, p);
                }
                c.drawBitmap(b, x, startY, null);
            }
            // x moves on even for empty slots, so each card keeps its fixed position.
            x += cardWidthPx;
        }
        board.swapBuffers();
    }

    public final void evaluateHands() {
        for (int i=0; i<2; ++i) {
            PlayingCard[] hand = tableCards[i];
            ArrayList<RankedHand> list = new ArrayList<RankedHand>(5);
            // sorted stays true only while every non-joker card has the same suit; bigCard records
            // that a joker was seen.
            boolean sorted = true;
            boolean bigCard = false;
            Suit suit = null, s;
            int r;

            // group the cards by rank; cards beyond the deck are jokers
            for (PlayingCard card : hand) {
                if (card.getIndex() < DeckConstants.cardCount) {
                    if (sorted) {
                        s = card.getSuit();
                        if (suit == null) {
                            suit = s;
                        } else if (suit != s) {
                            sorted = false;
                        }
                    }
                    r = card.getRankIndex();
                    RankedHand rh = null;
                    // Cards of equal rank are collected into one RankedHand group, so the list
                    // holds one group per distinct rank.
                    for (RankedHand candidate : list) {
                        if (candidate.rank == r) {
                            rh = candidate;
                            break;
                        }
                    }
                    if (rh == null) {
                        List<PlayingCard> group = new ArrayList<PlayingCard>(5);
                        rh = new RankedHand();
                        rh.rank = r;
                        rh.cards = group;
                        list.add(rh);
                    }
                    rh.cards.add(card);
                } else {
                    bigCard = true;
                }
            }
            for (RankedHand rankedHand : list) {
                Collections.sort(rankedHand.cards);
            }
            // The order of the groups comes from RankedHand's own ordering; top is the first group
            // and r its rank.
            Collections.sort(list);
            RankedHand top = list.get(0);
            r = top.rank;
            List<PlayingCard> topCards = top.cards;
            int resultLen = topCards.size();
            LinkedList<PlayingCard> match;
            int[] handValue;
            int handType;
            // When every group holds one card, span is the rank difference between the first and
            // last group. A span of 4 or less gives type 2 for one suit or 6 otherwise. A joker
            // raises r by one when r < 7 and span < 4, so ranks 6, 5, 4, 3 plus a joker give r =
            // 7.
            if (resultLen <= 1) {
                int span = r - list.get(list.size()-1).rank;
                if (span <= 4) {
                    handType = (sorted ? 2 : 6);
                    match = new LinkedList<PlayingCard>();
                    for (RankedHand group : list) {
                        match.addAll(group.cards);
                    }
                    if (bigCard && (r < 7) && (span < 4)) ++r;
                    handValue = null;
                } else if (sorted) {
                    match = new LinkedList<PlayingCard>();
                    for (RankedHand group : list) {
                        match.addAll(group.cards);
                    }
                    int rank = DeckConstants.rankCount;
                    handValue = new int[5];
                    int j = 0;
                    for (RankedHand group : list) {
                        int x = group.rank;
                        if (bigCard && (x < --rank)) {
                            handValue[j++] = rank;
                            bigCard = false;
                        }
                        handValue[j++] = x;
                    }
                    handType = 5;
                } else if (!bigCard) {
                    handValue = new int[] {r};
                    match = new LinkedList<PlayingCard>(topCards);
                    handType = 10;
                } else {
                    match = null;
                    handType = 0;
                    handValue = null;
                }
            } else {
                match = null;
                handType = 0;
                handValue = null;
            }
            // Grouped hands: the top group's size, plus one for a joker, picks the type. Size 3
            // gives 4 when the second group is a pair and 7 otherwise; 4 gives 3; 5 gives 1; any
            // other size gives 8 when the second group is a pair (valued by both ranks) and 9
            // otherwise.
            if ((handType == 0) || (match == null)) {
                if (bigCard) ++resultLen;
                match = new LinkedList<PlayingCard>(topCards);
                handType = 3;
                switch (resultLen) {
                case 3: {
                    List<PlayingCard> pair = list.get(1).cards;
                    if (pair.size() >= 2) {
                        match.addAll(pair);
                        handType = 4;
                    } else {
                        handType = 7;
                    }
                    break;
                }
                case 4:
                    handType = 3;
                    break;
                case 5:
                    handType = 1;
                    break;
                default: {
                    RankedHand second = list.get(1);
                    List<PlayingCard> pair = second.cards;
                    if (pair.size() >= 2) {
                        match.addAll(pair);
                        handValue = new int[] {r, second.rank};
                        handType = 8;
                    } else {
                        handType = 9;
                    }
                    break;
                }
                }
            }
            // Types that set no values are compared by the top rank alone.
            if (handValue == null) handValue = new int[] {r};
            BoardState state = new BoardState();
            state.type = handType;
            state.values = handValue;
            state.cards = match.toArray(new PlayingCard[match.size()]);
            results[i] = state;
        }

        ArrayList<PlayingCard> trump = new ArrayList<PlayingCard>(2);
        BoardState state1 = results[0], state2 = results[1];
        PlayingCard[] hand1 = tableCards[0];
        PlayingCard[] hand2 = tableCards[1];
        trump.clear();
        int type2 = state2.type;
        // A positive difference of type2 minus type1 makes row 0 the winner, so a higher type
        // number wins.
        int result = MenuUtils.subtractChecked(type2, state1.type);
        if (result == 0) {
            // Equal type 5 hands are compared by SuitCandidate ranking; other equal types compare
            // values position by position until one differs.
            if (type2 == 5) {
                result = SuitCandidate.compare(SuitCandidate.ranking(state1), SuitCandidate.ranking(state2), trump);
            } else {
                int[] values1 = state1.values;
                int[] values2 = state2.values;
                int len = values1.length;
                result = 0;
                for (int j=0; (result == 0) && (j < len); ++j) {
                    result = values1[j] - values2[j];
                }
            }
            // A tie still left is broken on the cards outside each matched set, and any tie-break
            // cards found are collected in trump.
            if (result == 0) {
                trump.clear();
                result = SuitCandidate.compare(SuitCandidate.leftover(hand1, state1.cards),
                        SuitCandidate.leftover(hand2, state2.cards), trump);
            }
        }
        winningCards = null;
        if (!trump.isEmpty()) {
            // A two-slot array, so showResult can index it by row.
            winningCards = trump.toArray(new PlayingCard[2]);
        }
        // 0 or 1 is the winning row, and -1 is a full tie with no award.
        winnerIndex = ((result > 0) ? 0 : ((result < 0) ? 1 : -1));

        // Scores once per hand: with stake 10 and leader 0, a win for row 1 gives -10, the penalty
        // sound, and seriesScore lowered by 10.
        if ((lastAward == 0) && (winnerIndex >= 0)) {
            lastAward = ((winnerIndex == leaderIndex) ? stake : -stake);
            soundPlayer.play(lastAward < 0 ? SoundEffect.PenRest : SoundEffect.AwRest);
            seriesScore += lastAward;
        }
    }

    public final boolean finishSeries(boolean final_) {
        boolean atEnd;
        // handIndex is incremented first, so the fifth call in a series reaches 5 and closes the
        // series.
        if ((atEnd = ((++handIndex) >= 5))) {
            // Called with false during restore, so no sound, toast or label update happens then.
            if (final_) {
                int message;
                // A positive series plays the won sound, a negative one the lost sound, and a zero
                // series plays nothing.
                if (seriesScore > 0) message = R.raw.won;
                else if (seriesScore < 0) message = R.raw.lost;
                else message = 0;
                if (message != 0) vibrator.loadSounds(new int[] {message});
                StyledToast.runOnUiThread(this, new ResToastRunnable(this, R.string.msgSeriesComplt));
            }
            // lastAward takes the series total so showAward displays it. For example, seriesScore
            // 30 adds 30 to totalScore, and handIndex goes from 5 back to 0.
            totalScore += (lastAward = seriesScore);
            ++gamesWon;
            handIndex -= 5;
            seriesScore = bidRound = 0;
            if (final_) updateTotalInfo();
        }
        if (final_) updateSeriesInfo();
        return atEnd;
    }

    public final void animateFlip(boolean prereading) throws InterruptedException {
        // Each frame takes at least 50 ms, so 5 steps last about 0.25 s and 33 steps about 1.65 s.
        int steps = (prereading ? 5 : 33);
        float width = backBitmap.getWidth();
        float height = backBitmap.getHeight();
        float width2 = width * 0.5f;
        // Source corners of a card: top-left, top-right, bottom-left, bottom-right, matched in
        // that order by ps below.
        float[] tr = new float[] {0, 0, width, 0, 0, height, width, height};
        float side = (prereading ? -1f : 1f);
        Matrix m0 = new Matrix();
        Matrix m1 = new Matrix();
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

        PointF markPos;
        int i;
        Bitmap faceImage;
        synchronized(this) {
            markPos = new PointF(halfCardWidth, halfCardHeight);
            i = 0;
            faceImage = null;
        }

        // The loop stops early when the card half-size no longer matches the marker, which happens
        // after bindViews runs again.
        for (; (i < steps) && isAtPoint(markPos); ++i) {
            long time = SystemClock.uptimeMillis();
            // The first frame has fraction 0 and draws nothing; the angle then sweeps toward pi.
            float fraction = interpolator.getInterpolation((float)i/steps);
            if (fraction != 0f) {
                double angle = fraction*Math.PI;
                // pr2 shrinks the projected half-width by the cosine, and yt tilts the edges by a
                // quarter of the half-width times the sine, which fakes perspective.
                float pr2 = (float)Math.cos(angle)*width2;
                float yt = 0.25f*width2*(float)Math.sin(angle);
                float xl = width2-pr2;
                float xr = pr2+width2;
                float[] ps = {xl, -yt, xr, yt, xl, height+yt, xr, height-yt};
                float sign = (float)Math.signum(angle - Math.PI/2);
                m1.setPolyToPoly(tr, 0, ps, 0, 4);
                if (sign > 0f) {
                    // past the edge: mirror so the other side shows
                    m1.preScale(-1f, 1f, width2, 0f);
                }
                // With prereading, side is -1, so faces show before the edge-on midpoint and backs
                // after it; otherwise backs come first and faces after.
                boolean front = (sign == side);
                for (int j=0; j<2; ++j) {
                    PCBoardView board = cardBoards[j];
                    Canvas c = board.getIdleCanvas();
                    // A board with no idle canvas ends drawing for this frame.
                    if (c == null) {
                        break;
                    }
                    c.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (!front) {
                        faceImage = backBitmap;
                    }
                    m0.set(m1);
                    // m0 starts each row at the first slot and moves by cardWidthPx for each card.
                    m0.postTranslate(startX, startY);
                    for (int k=0; k<5; ++k) {
                        if (front) {
                            faceImage = cardBitmap(tableCards[j][k]);
                        }
                        c.drawBitmap(faceImage, m0, null);
                        m0.postTranslate(cardWidthPx, 0);
                    }
                    board.swapBuffers();
                }
            }
            // Sleeps what is left of the 50 ms frame; an interrupt from stopWorker throws here and
            // ends the animation.
            Thread.sleep(Math.max(0, (int)(time+50L-SystemClock.uptimeMillis())));
        }
    }

    public final Bitmap cardBitmap(PlayingCard card) {
        // Indices at or above the deck size are jokers and use the single face bitmap.
        return (card.getIndex() < DeckConstants.cardCount ? cardImages.getCard(card) : faceBitmap);
    }

    public final void startNextRound() {
        // Per-hand state is cleared before finishSeries moves the hand counter.
        lastAward = 0;
        Arrays.fill(results, null);
        winningCards = null;
        deck = null;
        leaderIndex = winnerIndex = -1;
        // A finished series returns to phase 1 and starts a MessageScroller; otherwise pass
        // bidding waits in phase 4 or normal bidding starts.
        if (finishSeries(true)) {
            phase = 1;
            updateControls();
            stopWorker();
            (worker = new MessageScroller(this)).start();
        } else {
            if (passBidding) {
                stopWorker();
                phase = 4;
                updateControls();
            } else {
                startBidding();
            }
        }
    }

    public final void showResult(int player) {
        ViewGroup row;
        row = cardGroups[player];
        BoardState state = results[player];
        TextView award = (TextView)row.findViewById(R.id.descr);
        award.setText(GameTables.labelRes(state.type));
        // The row's tie-break card, if any, is outlined; the result is drawn over the board
        // without erasing it.
        PlayingCard key = (winningCards == null ? null : winningCards[player]);
        drawHand(player, cardBoards[player], false, false, state.cards, key);
    }

    public final void stopWorker() {
        Thread thread = worker;
        // Only a live thread is interrupted and forgotten; a finished thread stays referenced
        // until it is replaced.
        if ((thread != null) && (thread.isAlive())) {
            thread.interrupt();
            worker = null;
        }
    }

    /**
     * These synchronized methods share this activity's lock with the blocks in
     * onConfigurationChanged and animateFlip.
     */
    public final synchronized boolean isAtPoint(PointF markPos) {
        return (halfCardWidth == markPos.x) && (halfCardHeight == markPos.y);
    }

    public final synchronized boolean isPaused() {
        return paused;
    }

    public final synchronized boolean isConfigChanging() {
        return configChanging;
    }

    public final synchronized void setPaused(boolean paused) {
        // notify runs only when the game is unpaused, waking one thread waiting on this activity.
        if (!(this.paused = paused)) notify();
    }

    public final void startBidding() {
        // Phase 2 is set and the controls updated before the old worker is stopped and a
        // CardAnimationThread replaces it.
        this.phase = 2;
        updateControls();
        Arrays.fill(this.results, null);
        stopWorker();
        this.worker = new CardAnimationThread(this);
        this.worker.start();
    }

    public final void startPassBidding() {
        // Phase 6 is shown before the DelayedActionThread starts.
        this.phase = 6;
        updateControls();
        (this.worker = new DelayedActionThread(this, 2)).start();
    }

    public final void updateTotalInfo() {
        ViewGroup meter = (ViewGroup)findViewById(R.id.scrTotal);
        ((TextView)meter.findViewById(R.id.label)).setText(String.valueOf(gamesWon));
        TextView score = (TextView)meter.findViewById(R.id.value);
        score.setText(scoreText(totalScore));
    }

    public final void updateSeriesInfo() {
        ViewGroup label = (ViewGroup)findViewById(R.id.scrCrnt);
        ((TextView)label.findViewById(R.id.label)).setText((bidRound == 0) ? String.valueOf(handIndex + 1) :
                String.format(app.locale, "%d (%d)", handIndex + 1, bidRound));
        TextView score = (TextView)label.findViewById(R.id.value);
        score.setText(scoreText(seriesScore));
    }

    /**
     * 15 gives "+15" in the award colour, -10 gives "-10" in the penalty colour, and 0 gives "0"
     * in valueColor.
     */
    public final SpannableString scoreText(int score) {
        StringBuilder builder = new StringBuilder();
        if (score > 0) builder.append('+');
        builder.append(score);
        SpannableString text = new SpannableString(builder);
        int color;
        if (score > 0) color = awardColor;
        else if (score < 0) color = penaltyColor;
        else color = valueColor;
        CompatHelper.setForegroundColor(text, color);
        return text;
    }

    /**
     * These field initializers run when the activity is constructed, before onCreate, so bindViews
     * can attach them.
     */
    public final KeyDispatchListener onBoardKey = new KeyDispatchListener(3, this);

    public final BoardTouchListener onBoardTouch = new BoardTouchListener(this);

    public final LabelFocusListener onCardFocusChange = new LabelFocusListener(this);

    public final ButtonClickListener onCardClick = new ButtonClickListener(this, 5);

    public final ButtonClickListener onClearClick = new ButtonClickListener(this, 2);

    public final ButtonClickListener onApplyClick = new ButtonClickListener(this, 0);

    public final ButtonClickListener onDetailApplyClick = new ButtonClickListener(this, 3);

    public final GameStepRunnable onSeatB = new GameStepRunnable(this, 0);

    public final GameStepRunnable onSeatC = new GameStepRunnable(this, 1);

    public final ButtonClickListener onScoreClick = new ButtonClickListener(this, 1);

    /**
     * Set in onCreate and used by scoreText for zero scores.
     */
    public int valueColor;

    public final BoardEventListener onCardBoardSizeChange = new BoardEventListener(this, 1);

    public final CompoundCheckListener onOptionChanged = new CompoundCheckListener(1, this);

    public final BoardEventListener onBoardSizeChange = new BoardEventListener(this, 0);

    public final FocusChangeListener onBoardFocusChange = new FocusChangeListener(this, 0);

    public final ButtonClickListener onDetailClearClick = new ButtonClickListener(this, 4);

    public final GameStepRunnable onPhaseTick = new GameStepRunnable(this, 2);

    public final GameStepRunnable onSeatD = new GameStepRunnable(this, 3);

    public final DialogClickListener onDialogClick = new DialogClickListener(2, this);

    public final DialogCancelHandler onPhaseTock = new DialogCancelHandler(2, this);

    public final boolean applyStakeInput() {
        boolean success = false;
        EditText input = (EditText)findViewById(R.id.btVal);
        String cs = input.getText().toString();
        // An empty field keeps the current stake.
        if (cs.length() > 0) {
            try {
                int ls;
                // Only positive numbers are taken; text such as "abc", or a number too large for
                // an int, throws and is ignored.
                if ((ls = Integer.parseInt(cs)) > 0) {
                    stake = ls;
                    // The field is rewritten in normal form, so "007" becomes "7"; the return
                    // value says whether the stake was set.
                    input.setText(String.valueOf(ls));
                    success = true;
                }
            } catch (NumberFormatException e) {
            }
        }
        return success;
    }
}
