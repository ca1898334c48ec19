package app.game.settings;

import android.content.Context;
import android.content.res.Resources;

import com.calnozo.kingsolo.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.game.toast.StyledToast;

/**
 * The rule and play tweaks of a rubber: kept in Tweaks.dat, and carried in saved games, score
 * entries and network intents. Each tweak shows its code (index) after its title; describe lists
 * the codes of the tweaks that differ from their defaults.
 */
public final class TweakSet implements Iterable<IndexedBoolPref> {

    // @off
    // Rules - key - title - code - id
    public final IndexedBoolPref trumpOption = new IndexedBoolPref("TO", R.string.twkTrumpOption, R.string.twkTrumpOptionIx, R.id.twkTrumpOption, false);
    public final IndexedBoolPref brokenTrump = new IndexedBoolPref("BT", R.string.twkBrokenTrump, R.string.twkBrokenTrumpIx, R.id.twkBrokenTrump, false);
    public final IndexedBoolPref misrNt = new IndexedBoolPref("MN", R.string.twkMisrNt, R.string.twkMisrNtIx, R.id.twkMisrNt, false);
    public final IndexedBoolPref brokenHeart = new IndexedBoolPref("BH", R.string.twkBrokenHeart, R.string.twkBrokenHeartIx, R.id.twkBrokenHeart, false);
    public final IndexedBoolPref kingsBoys = new IndexedBoolPref("KB", R.string.twkKingsBoys, R.string.twkKingsBoysIx, R.id.twkKingsBoys, false);
    public final IndexedBoolPref firstTrickHearts = new IndexedBoolPref("FH", R.string.twkFirstTrickHearts, R.string.twkFirstTrickHeartsIx, R.id.twkFirstTrickHearts, false);
    public final IndexedBoolPref noScore = new IndexedBoolPref("NS", R.string.twkNoScore, R.string.twkNoScoreIx, R.id.twkNoScore, false);

    // Play
    public final IndexedBoolPref openKitty = new IndexedBoolPref("OK", R.string.twkOpenKitty, R.string.twkOpenKittyIx, R.id.twkOpenKitty, false);
    public final IndexedBoolPref activeCards = new IndexedBoolPref("AC", R.string.twkActiveCards, R.string.twkActiveCardsIx, R.id.twkActiveCards, false);
    public final IndexedBoolPref autoPlay = new IndexedBoolPref("AP", R.string.twkAutoPlay, R.string.twkAutoPlayIx, R.id.twkAutoPlay, false);
    public final IndexedBoolPref ownCount = new IndexedBoolPref("OC", R.string.twkOwnCount, R.string.twkOwnCountIx, R.id.twkOwnCount, false);
    public final IndexedBoolPref animation = new IndexedBoolPref("AN", R.string.twkAnimation, R.string.twkAnimationIx, R.id.twkAnimation, false);
    public final IndexedBoolPref gestures = new IndexedBoolPref("GE", R.string.twkGestures, R.string.twkGesturesIx, R.id.twkGestures, false);
    public final IndexedBoolPref showStacks = new IndexedBoolPref("SS", R.string.twkShowStacks, R.string.twkShowStacksIx, R.id.twkShowStacks, false);
    public final IndexedBoolPref plainDeck = new IndexedBoolPref("PD", R.string.twkPlainDeck, R.string.twkPlainDeckIx, R.id.twkPlainDeck, false);

    // Cheats
    public final IndexedBoolPref faceUp = new IndexedBoolPref("FU", R.string.twkFaceUp, R.string.twkFaceUpIx, R.id.twkFaceUp, false);
    public final IndexedBoolPref cardPos = new IndexedBoolPref("CP", R.string.twkCardPos, R.string.twkCardPosIx, R.id.twkCardPos, false);
    public final IndexedBoolPref prevTricksOption = new IndexedBoolPref("PT", R.string.twkPrevTricks, R.string.twkPrevTricksIx, R.id.twkPrevTricks, false);
    // @on

    /** Every tweak, in the order of the tweaks screen; load and save go through this array. */
    public final IndexedBoolPref[] entries = { trumpOption, brokenTrump, misrNt, brokenHeart, kingsBoys, firstTrickHearts, noScore,
            openKitty, activeCards, autoPlay, ownCount, animation, gestures, showStacks, plainDeck, faceUp, cardPos, prevTricksOption };

    /**
     * load skips a short before the map, so the file must hold a short first and then writeTo's
     * map.
     */
    private static final String STATE_FILE = "Tweaks.dat";

    /** Loads the tweaks of Tweaks.dat (a short version, then the tweak data); defaults when there is none. */
    public static TweakSet load(final Context context) {
        // Every tweak the file does not set keeps its default, also when reading fails part way.
        final TweakSet result = new TweakSet();
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput(STATE_FILE));
            // The version is read but not checked; readFrom copes with missing keys by itself.
            in.readShort();
            result.readFrom(in);
        } catch (final FileNotFoundException ignore) {
        } catch (final Exception e) {
            // Any other failure, such as a corrupt file or an unknown class, is reported to the
            // user, and the values read so far stand.
            e.printStackTrace();
            StyledToast.showException(context, e, R.string.msgRstrFail, R.string.srTwks);
        } finally {
            if (in != null)
                try {
                    // A failed close is ignored, since the values are already read.
                    in.close();
                } catch (final Exception ignore) {
                }
        }
        return result;
    }

    /** Reads the map written by writeTo; missing keys keep their defaults. */
    public void readFrom(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Unchecked cast: a file holding another kind of object fails here with a
        // ClassCastException, which load reports.
        @SuppressWarnings("unchecked")
        final Map<String, Serializable> map = (Map<String, Serializable>)in.readObject();
        for (final IndexedBoolPref t : entries) {
            final Serializable saved = map.get(t.key);
            // Absent keys keep their defaults, and keys in the file that no entry uses are
            // ignored.
            if (saved != null)
                t.trySetValue(saved);
        }
    }

    /**
     * Keyed by each tweak's two-letter key, so entries may be reordered without breaking saved
     * data, but a key must never be renamed or reused.
     */
    public void writeTo(final ObjectOutputStream out) throws IOException {
        final HashMap<String, Serializable> map = new HashMap<String, Serializable>();
        for (final IndexedBoolPref t : entries)
            map.put(t.key, t.value);
        out.writeObject(map);
    }

    /** The codes of the tweaks that differ from their defaults, for example "R2, C1". */
    public String describe(final Resources res) {
        final StringBuilder sb = new StringBuilder();
        for (final IndexedBoolPref t : entries) {
            // Compared with equals, so a boxed value equal to the default counts as unchanged.
            if (!t.value.equals(t.defaultValue)) {
                if (sb.length() > 0)
                    sb.append(", ");
                // t.index is a string resource holding the tweak's code, not a position in
                // entries.
                sb.append(res.getText(t.index));
            }
        }
        // With no tweak changed, the twkNone text is returned instead of an empty string.
        return (sb.length() > 0) ? sb.toString() : res.getString(R.string.twkNone);
    }

    /** The card set of the deck's language, which a plain deck does not use. */
    public CardStyle getDeckStyle(final Resources res) {
        try {
            // dfltCS is a localised string naming a CardStyle constant, and valueOf needs that
            // exact name.
            return CardStyle.valueOf(res.getString(R.string.dfltCS));
        } catch (final Exception ignore) {
            // An unknown or missing name falls back to the first style, English.
            return CardStyle.values()[0];
        }
    }

    @Override
    public Iterator<IndexedBoolPref> iterator() {
        // The iterator reads the live array, and its remove throws UnsupportedOperationException.
        return Arrays.asList(entries).iterator();
    }
}
