/*
 * Holds every user setting as a typed Setting object, each carrying a short key that names it in
 * the saved file. The constructor assembles allItems, the one list that load, save and iteration
 * walk. load reads a gzipped object stream holding a format version followed by a key-to-value
 * map; it migrates version-1 data first and falls back to a locale-chosen card set when nothing
 * was restored. save writes the same layout from the current values. The static helpers derive
 * option labels and texture asset keys from the CardStyle and BackgroundStyle enums, so stored
 * indexes follow their declaration order.
 */
package app.game.settings;

import android.content.Context;
import android.graphics.Color;

import app.annotations.ArrayIterator;
import app.compat.DeviceCompat;
import app.restore2.PlayerTypeOption;
import app.config.setting.BooleanSetting;
import app.config.setting.LabeledRangeSetting;
import app.config.setting.RangeSetting;
import app.config.setting.Setting;
import app.config.setting.StringifiedSetting;
import app.config.setting.TextSetting;
import app.game.toast.StyledToast;
import app.game.util.MenuUtils;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.info.InfoActivity;
import com.calnozo.kingsolo.score.StatsActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The user-configurable settings: owns every {@link Setting} item (each tagged with its
 * saved-state key) and persists them to the settings file.
 */
public final class Settings implements Iterable<Setting> {

    // @off
    // General - key - name - id
    public final BooleanSetting autoPlay = new BooleanSetting("AP", R.string.setAutoPlay, R.id.setAutoPlay, false);
    public final BooleanSetting autoSave = new BooleanSetting("AS", R.string.setAutoSave, R.id.setAutoSave, false);
    public final BooleanSetting preserveOrient = new BooleanSetting("PO", R.string.setPrsvOrnt, R.id.setPrsvOrnt, false);
    public final BooleanSetting hiSuits = new BooleanSetting("HS", R.string.setHiSuits, R.id.setHiSuits, true);
    public final BooleanSetting achvMsg = new BooleanSetting("NA", R.string.setAchvMsg, R.id.setAchvMsg, true);

    // Appearance
    public final PlayerTypeOption cardSet = new PlayerTypeOption("CS", R.string.setCrdSet, R.id.setCrdSet, 0, cardOptions());
    /**
     * Card back index ranges from 0 to 11 in steps of 1, with default 0.
     */
    public final LabeledRangeSetting cardBack = new LabeledRangeSetting("CB", R.string.setCrdBack, R.id.setCrdBack, 0, 0, 11, 1);
    public final PlayerTypeOption rankOrder = new PlayerTypeOption("RO", R.string.setRankOrd, R.id.setRankOrd, 0,
            new int[] { R.string.roIncrem, R.string.roDecrem, R.string.roAuto });
    /**
     * The default is Hexag's ordinal, the last texture. The choice labels come from textureOptions
     * in enum order, so the stored value is a BackgroundStyle ordinal.
     */
    public final PlayerTypeOption boardBkgr = new PlayerTypeOption("BB", R.string.setBrdBkgr, R.id.setBrdBkgr, BackgroundStyle.Hexag.ordinal(), textureOptions());
    /**
     * Only the RGB part is stored, from 0 to 0xFFFFFF; boardColour() adds the alpha.
     */
    public final RangeSetting boardColour = new RangeSetting("BC", R.string.setBrdCol, R.id.setBrdCol, 0x114411, 0, 0xFFFFFF, 1);
    public final BooleanSetting fullScreen = new BooleanSetting("FS", R.string.setFullScreen, R.id.setFullScreen, false);

    // Play
    public final PlayerTypeOption animDeal = new PlayerTypeOption("AD", R.string.setAnimDeal, R.id.setAnimDeal, 1, animLabels);
    public final PlayerTypeOption animPlay = new PlayerTypeOption("AM", R.string.setAnimPlay, R.id.setAnimPlay, 1, animLabels);
    public final PlayerTypeOption pauseTrack = new PlayerTypeOption("PT", R.string.setPseTrk, R.id.setPseTrk, 1, pauseLabels);
    public final PlayerTypeOption pauseGame = new PlayerTypeOption("PG", R.string.setPseGame, R.id.setPseGame, 1, pauseLabels);
    public final PlayerTypeOption discardConfirm = new PlayerTypeOption("CD", R.string.setCfrmDisc, R.id.setCfrmDisc, 2,
            new int[] { R.string.cdOff, R.string.cdTrump, R.string.cdNormal, R.string.cdPicky });
    public final BooleanSetting announce = new BooleanSetting("AN", R.string.setAnnounce, R.id.setAnnounce, true);
    public final BooleanSetting whoops = new BooleanSetting("WH", R.string.setWhoops, R.id.setWhoops, true);
    /**
     * Ranges from 0 to 100 in steps of 10, default 50; ZeroOffIntPref displays 0 as the off label.
     */
    public final ZeroOffIntPref soundVolume = new ZeroOffIntPref("SV", R.string.setSndVol, R.id.setSndVol, 50, 0, 100, 10);
    public final PlayerTypeOption musicArea = new PlayerTypeOption("MA", R.string.setMusArea, R.id.setMusArea, 0, musicLabels);
    /**
     * The minimum here is 10, unlike soundVolume's 0.
     */
    public final ZeroOffIntPref musicVolume = new ZeroOffIntPref("MV", R.string.setMusVol, R.id.setMusVol, 100, 10, 100, 10);
    /**
     * The default is the all-music sentinel that MusicFolderAdapter recognises.
     */
    public final StringifiedSetting musicFolder = new StringifiedSetting("MF", R.string.setMusFolder, R.id.setMusFolder, "\"'***All***'\"");
    public final BooleanSetting musicShuffle = new BooleanSetting("SF", R.string.setMusShuffle, R.id.setMusShuffle, true);

    // Hidden toggles
    public final BooleanSetting keyLock = new BooleanSetting("KL", 0, -1, true);
    /**
     * A description of 0 and a view id of -1 mark items without their own row;
     * SettingsClickListener action 2 switches these toggles on.
     */
    public final BooleanSetting gameStats = new BooleanSetting("GS", 0, -1, true);

    // Non-visible
    public final RangeSetting appVersion = new RangeSetting("AV", 0, -1, 0, 0, Integer.MAX_VALUE, 1);
    public final RangeSetting limitTime = new RangeSetting("LT", 0, -1, 0, 0, StatsActivity.tabRowCount - 1, 1);
    /**
     * Lives range from 2 to 12, default 2.
     */
    public final RangeSetting limitLives = new RangeSetting("LV", 0, -1, 2, 2, 12, 1);
    public final RangeSetting limitScore = new RangeSetting("LS", 0, -1, 0, 0, SettingsActivity.tabCount - 1, 1);
    public final RangeSetting limitItems = new RangeSetting("LI", 0, -1, 0, 0, InfoActivity.tabCount - 1, 1);
    public final TextSetting sortSuit = new TextSetting("*S");
    public final TextSetting winGame = new TextSetting("WG");
    public final RangeSetting winValue = new RangeSetting("WV", 0, -1, 0, 0, Integer.MAX_VALUE, 1);
    public final TextSetting winMove = new TextSetting("WM");
    // @on

    public final Setting[] visibleItems = { autoSave, preserveOrient, cardSet, cardBack, boardBkgr, boardColour, soundVolume, musicArea, musicVolume,
            musicFolder, musicShuffle };

    /**
     * Assigned in the constructor because sortNumbers exists only as a local there.
     */
    public final BooleanSetting[] hiddenToggles;

    /** The complete save order - the only place each key is enumerated. */
    public final Setting[] allItems;

    public final KingSolo app;

    public Settings(final KingSolo context) {
        cardBack.label = "crdbck";
        // sortNumbers has no field, so it is reachable only through hiddenToggles and allItems.
        final BooleanSetting sortNumbers = new BooleanSetting("SN", 0, -1, true);
        hiddenToggles = new BooleanSetting[] { sortNumbers, keyLock, gameStats };
        // A setting missing from this array is neither saved nor restored. The file stores a map
        // by key, so this order affects only iteration and the order values are applied on load.
        allItems = new Setting[] { autoPlay, autoSave, hiSuits, preserveOrient, achvMsg, cardSet, cardBack, rankOrder, boardBkgr, boardColour,
                fullScreen, animDeal, animPlay, pauseTrack, pauseGame, discardConfirm, announce, whoops, soundVolume, musicArea, musicVolume, musicFolder,
                musicShuffle, sortNumbers, gameStats, keyLock, appVersion, limitTime, limitLives, limitScore, limitItems, sortSuit, winGame, winValue, winMove };
        app = context;
    }

    /** Configured board colour as an opaque ARGB int. */
    public int boardColour() {
        // Color.BLACK is 0xFF000000, so the OR forces full alpha; for example, 0x114411 becomes
        // 0xFF114411.
        return Color.BLACK | boardColour.getIntValue();
    }

    /** Labels of the music area choices. */
    public static final int[] musicLabels = { R.string.mus_off, R.string.mus_game, R.string.mus_app };

    /** Music area mapped through {@link MenuUtils}, or 1 when no main menu is set. */
    public int musicSetIndex() {
        // Without a main menu (or before the music player exists) this returns 1 and the musicArea
        // choice is ignored.
        if (app.musicPlayer != null && app.musicPlayer.mainMenu != null)
            return MenuUtils.copyIds(3)[musicArea.getIntValue()];
        else
            return 1;
    }

    /** Linear gain for sound effects. */
    public float soundVolumeFraction() {
        // For example, 50 gives 0.5f and 0 gives 0f.
        return soundVolume.getIntValue() / 100f;
    }

    /**
     * Index 1 is the normal speed in animLabels and the average pause in pauseLabels, which is
     * what the defaults of 1 above select.
     */
    public static final int[] animLabels = { R.string.animSlow, R.string.animNorm, R.string.animFast, R.string.animOff };
    public static final int[] pauseLabels = { R.string.pauseShort, R.string.pauseAvg, R.string.pauseLong };

    /** Label resources of the card sets available for selection. */
    private static int[] cardOptions() {
        // Built in CardStyle order, so a stored cardSet value is a CardStyle ordinal, matching
        // load's use of ordinal().
        final CardStyle[] values = CardStyle.values();
        final int[] options = new int[values.length];
        for (int i = 0; i < options.length; i++)
            options[i] = values[i].labelRes;
        return options;
    }

    /** Label resources of the playing-surface textures available for selection. */
    private static int[] textureOptions() {
        final BackgroundStyle[] values = BackgroundStyle.values();
        final int[] options = new int[values.length];
        for (int i = 0; i < options.length; i++)
            options[i] = values[i].labelRes;
        return options;
    }

    /** The asset key for a board-background style, or null for none. */
    public static String backgroundKey(final int ordinal) {
        // Ordinal 0 or below, and any ordinal past the last style, give null. For example, 3 is
        // Wood and gives "bkgr_wood".
        if (ordinal <= 0) // Plain has no texture
            return null;
        final BackgroundStyle[] values = BackgroundStyle.values();
        final BackgroundStyle s = (ordinal < values.length) ? values[ordinal] : null;
        return (s == null) ? null : "bkgr_" + s.name().toLowerCase();
    }

    /**
     * The version is written before the map so that load can reject files from a newer format.
     */
    private static final String STATE_FILE = "Features.dat";
    private static final short FORMAT_VERSION = 2;

    /** Loads saved settings; when none are restored, picks the localised default card set. */
    public static Settings load(final KingSolo app) {
        final Settings result = new Settings(app);
        boolean loaded = false;
        ObjectInputStream usin = null;
        FileInputStream file = null;
        try {
            // A missing file raises FileNotFoundException, which is ignored below, leaving the
            // defaults. file is assigned inside the expression so that finally can still close it
            // if the GZIP header cannot be read.
            usin = new ObjectInputStream(new GZIPInputStream(file = app.openFileInput(STATE_FILE)));
            final short version = usin.readShort();
            // A newer format keeps every default and leaves loaded false, so the locale default
            // card set is applied below.
            if (version > FORMAT_VERSION) {
                StyledToast.showError(app, R.string.msgRstrVers, R.string.srStngs, version, FORMAT_VERSION);
            } else {
                @SuppressWarnings("unchecked")
                final Map<String, Serializable> map = (Map<String, Serializable>)usin.readObject();
                // Version-1 data is migrated before the map is applied. rankOrder is set to 1 here
                // and then replaced if the map holds an RO entry.
                if (version < 2) {
                    result.migrateLegacyKeys(map);
                    result.rankOrder.setIntValue(1);
                }
                // Keys absent from the map keep their defaults.
                for (final Setting r : result.allItems) {
                    final Serializable saved = map.get(r.key);
                    if (saved != null)
                        r.trySetValue(saved);
                }
                // This runs after the loop so that whoops copies the restored announce value, not
                // its default.
                if (version < 2)
                    result.whoops.setValue(result.announce.getBooleanValue());
                loaded = true;
            }
        } catch (final FileNotFoundException ignore) {
        } catch (final Exception ioe) {
            ioe.printStackTrace();
            StyledToast.showException(app, ioe, R.string.msgRstrFail, R.string.srStngs);
        } finally {
            if (usin != null)
                try {
                    usin.close();
                } catch (final Exception ioe) {
                }
            // The file is closed on its own when the wrapping streams could not be built.
            if (file != null)
                try {
                    file.close();
                } catch (final Exception ioe) {
                }
        }
        // Reached when no file exists, the format is newer, or restoring failed.
        if (!loaded)
            try {
                // The localised dfltCS string must equal a CardStyle constant name. valueOf throws
                // otherwise, and the catch leaves cardSet at its default.
                result.cardSet.setIntValue(CardStyle.valueOf(DeviceCompat.createLocalizedResources(app, app.locale).getString(R.string.dfltCS)).ordinal());
            } catch (final Exception ignore) {
                // no localised default - leave the default card set untouched
            }
        return result;
    }

    /** Maps legacy animation records onto the current settings. */
    public void migrateLegacyKeys(final Map<String, Serializable> map) {
        // AT is a bitmask: bit 0 is for dealing and bit 1 for play, where a set bit picks 2 and a
        // clear bit picks 4 before toZeroBased. For example, AT = 1 gives dealing toZeroBased(2)
        // and play toZeroBased(4). Removing the legacy keys stops load's loop from applying the
        // old values over the migrated ones.
        final Serializable atv = map.get("AT");
        if (atv != null) {
            final int v = (Integer)atv;
            animDeal.setIntValue(MenuUtils.toZeroBased(((v & 1) == 0) ? 4 : 2));
            animPlay.setIntValue(MenuUtils.toZeroBased(((v & 2) == 0) ? 4 : 2));
            map.remove("AT");
        } else {
            final Serializable ad = map.get("AD");
            // The older AD and AM entries were Booleans: true maps to 2 and false to 4.
            if (ad instanceof Boolean) {
                animDeal.setIntValue(MenuUtils.toZeroBased(((Boolean)ad) ? 2 : 4));
                map.remove("AD");
            }
            final Serializable am = map.get("AM");
            if (am instanceof Boolean) {
                animPlay.setIntValue(MenuUtils.toZeroBased(((Boolean)am) ? 2 : 4));
                map.remove("AM");
            }
        }
    }

    /** Persists all settings, optionally alerting the user on failure or success. */
    public synchronized boolean save(final Context context, final boolean notify) {
        // The method is synchronized so that concurrent saves cannot interleave writes to the same
        // file.
        boolean stored = false;
        ObjectOutputStream sout = null;
        try {
            sout = new ObjectOutputStream(new GZIPOutputStream(context.openFileOutput(STATE_FILE, Context.MODE_PRIVATE)));
            sout.writeShort(FORMAT_VERSION);
            final Map<String, Serializable> map = new HashMap<String, Serializable>();
            // Every item in allItems is written under its key, so a later load can find each one.
            for (final Setting r : allItems)
                map.put(r.key, r.value);
            sout.writeObject(map);
            stored = true;
        } catch (final Exception ioe) {
            ioe.printStackTrace();
            if (notify)
                StyledToast.showException(context, ioe, R.string.msgSaveFail, R.string.srStngs);
        } finally {
            if (sout != null)
                try {
                    // Closing finishes the GZIP stream, so a failure here leaves an incomplete
                    // file and stored is reset to false.
                    sout.close();
                } catch (final Exception ioe) {
                    ioe.printStackTrace();
                    // The error toast appears here only if the write itself succeeded, since a
                    // write failure has already shown one.
                    if (stored && notify)
                        StyledToast.showException(context, ioe, R.string.msgSaveFail, R.string.srStngs);
                    stored = false;
                }
        }
        if (stored && notify)
            StyledToast.showFromRes(context, R.string.msgStngSaveOK);
        return stored;
    }

    @Override
    public Iterator<Setting> iterator() {
        // Iteration follows allItems, the same order load applies values in.
        return new ArrayIterator(allItems);
    }
}
