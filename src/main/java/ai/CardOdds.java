/*
 * Loads bitmaps from encrypted assets and supplies the float heuristics an AiPlayer uses to weigh
 * a suit or a rank. Most estimators compare a player's own RankList (behind) with the opposing
 * ranks (ahead), walking both in order. Along the way an "ahead" count decays by 2 minus a power
 * of two when the rank argument is 0 or below, so a large count drops by nearly two per step and a
 * count of one drops by exactly one; a positive rank makes each drop one. A rank or neighbour
 * count at or above DeckConstants.playersPerDeal - 1 cuts those walks short with a plain count.
 * pickRank turns the same walk into a random choice, and the last helpers give an easing curve and
 * a SoundManager factory.
 */
package ai;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import app.anim.CipherWrapper;
import app.anim.LoadCompleteListener;
import app.anim.SoundManager;
import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game.config.RankCursor;
import app.game.view.TableRenderer;

import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Rank;
import com.calnozo.kingsolo.data.RankList;
import com.calnozo.kingsolo.data.Suit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Timer;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class CardOdds
{
    /**
     * Reads the asset data/<name>.ecr and decrypts it with a key built from the asset file name.
     * It then buffers the whole plaintext and decodes it for the display's metrics. Any exception,
     * from a missing asset to a failed decode, yields null instead of propagating. Example: name
     * "ab" gives resource "ab.ecr", and the key is the bytes of "rce.ba" followed by "ab.ecr".
     */
    public static Bitmap loadEncryptedBitmap(final Context context, final String name, final Bitmap.Config defaultConfig)
    {
        try
        {
            final String resourceName = name + ".ecr";
            // getBytes uses the platform default charset, so the key bytes for non-ASCII names
            // depend on it.
            final byte [] resourceNameBytes = resourceName.getBytes();
            final ByteArrayOutputStream key = new ByteArrayOutputStream();
            // i fills the reversed copy here and is reused below as the byte count of each read.
            int i = 0;
            int ii = resourceNameBytes.length;
            final byte [] enciphered = new byte[ii];
            // the key is the reversed asset name followed by the asset name itself
            while(--ii >= 0)
                enciphered[i++] = resourceNameBytes[ii];
            key.write(enciphered);
            key.write(resourceNameBytes);
            key.close();
            // The concatenated key goes to CipherWrapper with a null second argument, and its
            // decryptStream reads the raw asset opened from the data folder.
            final InputStream istr = new CipherWrapper(key.toByteArray(), null).decryptStream(context.getAssets().open("data/" + resourceName, AssetManager.ACCESS_UNKNOWN));
            // available() is only an estimate, so this is just a starting capacity; the buffer
            // grows as needed.
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(256 + istr.available());
            final byte [] savedata = new byte[4096];
            // read returns -1 at end of stream; the > 0 test also ends the loop on a zero-length
            // read.
            while((i = istr.read(savedata)) > 0)
                buffer.write(savedata, 0, i);
            istr.close();
            buffer.close();
            // The decoder gets a fully in-memory copy after the decrypting stream has already been
            // closed.
            return CompatHelper.decodeBitmap(new ByteArrayInputStream(buffer.toByteArray()), context.getResources().getDisplayMetrics(), defaultConfig);
        }
        catch(final Exception ignored) { return null; }
    }

    /**
     * Decodes with TableRenderer.DEFAULT_CONFIG and resizes with filtering to exactly width by
     * height.
     */
    public static Bitmap loadScaledBitmap(final Context context, final int width, final int height, final String name)
    {
        final Bitmap bx = CardOdds.loadEncryptedBitmap(context, name, TableRenderer.DEFAULT_CONFIG), bm = Bitmap.createScaledBitmap(bx, width, height, true);
        // Bitmap.createScaledBitmap can return the source itself when no scaling is needed. For
        // that reason the source is recycled only when a distinct bitmap was made, since recycling
        // it otherwise would invalidate the result.
        if(bm != bx)
            bx.recycle();
        return bm;
    }

    /**
     * Returns 0 when the defender has no ranks. It returns the full defender count when nothing is
     * ahead or rank is at least playersPerDeal - 1.
     */
    public static float pairWinChance(int rank, final RankList defendRanks, final RankList currentRanks, final boolean preferRed)
    {
        final int behindSize = defendRanks.size();
        if(behindSize <= 0)
            return 0;
        float aheadSize = currentRanks.size();
        if(aheadSize <= 0 || rank >= DeckConstants.playersPerDeal - 1)
            return behindSize;
        // Both cursors are opened with the same flags so that their indices can be compared.
        final RankCursor behind = defendRanks.cursor(false, preferRed), ahead = currentRanks.cursor(false, preferRed);
        float odds = 0;
        // currentRanks is non-empty here because a zero size already returned above.
        int validIndex = ahead.nextIndex();
        while(behind.rankIterator.hasNext())
        {
            // A defender index below the current ahead index counts as a step lost to the ahead
            // side; any other step is a full win.
            if(behind.nextIndex() < validIndex)
            {
                // Once the ahead count has decayed below one, a lost step still earns the
                // fractional remainder; for example, an ahead count of 0.25 adds 0.75.
                if(aheadSize < 1)
                    odds += 1 - aheadSize;
                // Running out of ahead ranks ends the paired walk early, and the loop below then
                // counts what the defender has left.
                if(!ahead.rankIterator.hasNext())
                    break;
                validIndex = ahead.nextIndex();
            }
            else
                ++odds;
            // Example with rank 0: from 3 the count drops by 2 - 2^-2 = 1.75 to 1.25, then by
            // about 1.16 to about 0.09; after that it no longer decays because the step needs a
            // positive count.
            if(aheadSize > 0)
                aheadSize -= 2 - ((rank <= 0) ? (float)Math.pow(2, 1 - aheadSize) : 1);
        }
        // Each defender rank the paired walk did not reach adds one full win.
        while(behind.rankIterator.hasNext())
        {
            behind.nextRank();
            ++odds;
        }
        return odds;
    }

    /**
     * Shares the early returns of pairWinChance and starts from a base of one tie; past those
     * returns, the rank parameter only serves as a counter.
     */
    public static float pairTieChance(int rank, final RankList defendRanks, final RankList currentRanks, final boolean preferRed)
    {
        final int behindSize = defendRanks.size();
        if(behindSize <= 0)
            return 0;
        if(currentRanks.size() <= 0 || rank >= DeckConstants.playersPerDeal - 1)
            return behindSize;
        final RankCursor behind = defendRanks.cursor(false, preferRed), ahead = currentRanks.cursor(false, preferRed);
        float ties = 1;
        int needIndex = ahead.nextIndex();
        // rank counts the cards used up so far
        for(rank = 0; rank < behindSize; )
        {
            // Each outer pass reads one defender index, and the inner loop then uses up every
            // ahead index at or above it, one card each.
            final int usingIndex = behind.nextIndex();
            while(needIndex >= usingIndex)
            {
                rank = 1 + rank;
                if(ahead.rankIterator.hasNext())
                    needIndex = ahead.nextIndex();
                else
                    needIndex = -1;
            }
            // A slot left after the ahead cards counts as one more tie and uses one more card.
            // Example: behindSize 2, ahead index 3, defender indices 5 then 1. The first pass adds
            // a tie (ties 2, rank 1). The second uses up the ahead card (rank 2) and leaves no
            // slot, so the result is 2 unless the final check adds more.
            if(rank < behindSize)
            {
                ++ties;
                ++rank;
            }
        }
        // A further defender rank at or above the last needed index adds a partial tie of 0.2.
        if(behind.rankIterator.hasNext() && behind.nextIndex() >= needIndex)
            ties += 0.2f;
        return ties;
    }

    /**
     * Returns 0 when the next player is known to hold the suit, otherwise 1 - 2^-n, where n counts
     * own ranks; n = 2 gives 0.75, and n = 0 gives 0.
     */
    public static float suitCoverChance(final AiPlayer player, final Suit suit, final RankList ownRanks, final Rank minSignificance)
    {
        if(player.playerHasSuit(player.nextPlayer, suit))
            return 0;
        else
        {
            int knownPasses = 0;
            final Iterator<Rank> ownReverseRanks = ownRanks.rankIterator();
            // A null minSignificance counts every own rank.
            if(minSignificance == null)
                knownPasses = ownRanks.size();
            else
            {
                final int baseLevel = minSignificance.ordinal();
                // Counting stops at the first rank whose ordinal is not below the threshold, so
                // only the leading run in the iterator's order counts.
                while(ownReverseRanks.hasNext() && ownReverseRanks.next().ordinal() < baseLevel)
                    ++knownPasses;
            }
            return 1 - (float)Math.pow(2, -knownPasses);
        }
    }

    /**
     * Adds a chance for the next player and, when checkPrev is set, for the previous one, so the
     * result lies between 0 and 2. A player known to hold the suit contributes 1, and an unknown
     * one contributes singleChance; two unknown neighbours and two own ranks for the current
     * player give 0.25 + 0.25 = 0.5.
     */
    public static float suitWinChance(final AiPlayer player, final Suit suit, final RankList ownRanks, final boolean checkPrev)
    {
        float chance = 1, coverage = 1;
        final boolean knownNext = player.playerHasSuit(player.nextPlayer, suit);
        if(knownNext)
        {
            chance = 1;
            // -1 flags that singleChance has not been computed, since singleChance returns a power
            // of two and is therefore positive.
            coverage = -1;
        }
        else
            coverage = chance = singleChance(player, ownRanks);
        if(checkPrev)
        {
            final boolean knownPrev = player.playerHasSuit(player.previousPlayer, suit);
            if(knownPrev)
                chance += 1;
            else
            {
                // Reuses the value already computed for the next player, so singleChance runs at
                // most once.
                if(coverage <= 0)
                    coverage = singleChance(player, ownRanks);
                chance += coverage;
            }
        }
        return chance;
    }

    /**
     * Returns 2^-size for the own ranks, or 1 when there are none; for example, two ranks give
     * 0.25.
     */
    public static float singleChance(final AiPlayer player, final RankList ownRanks)
    {
        float ownSize = ownRanks.size();
        if(ownSize <= 0)
            return 1;
        // For any player other than the current one, the size shrinks by the factor 1 -
        // min(remainderCards, size) / (remainderCards + cardsPerPile), which raises the result.
        // The division is done in float because ownSize is a float.
        if(!player.isCurrent())
            ownSize *= 1 - Math.min(DeckConstants.remainderCards, ownSize) / (DeckConstants.remainderCards + DeckConstants.cardsPerPile);
        return (float)Math.pow(2, -ownSize);
    }

    /**
     * Returns the largest per-suit chance over all suits, where a skipped suit counts 0 and each
     * walk is capped at 1. The current suit uses the passed lists; the other suits use the
     * player's suitPiles and getPileView at the suit's ordinal.
     */
    public static float bestSuitChance(final AiPlayer player, final Suit currentSuit, final RankList currentRanks, final RankList currentAheadRanks)
    {
        float chance = 0;
        for(Suit s : Suit.values())
        {
            final int suitValue = s.ordinal(), safeNeighborCount = player.countNeighborsWithSuit(s);
            final RankList behindRanks, aheadRanks;
            if(s == currentSuit)
            {
                behindRanks = currentRanks;
                aheadRanks = currentAheadRanks;
            }
            else
            {
                behindRanks = player.suitPiles[suitValue];
                aheadRanks = player.getPileView(suitValue);
            }
            final boolean pessimistic = !player.isCurrent();
            float nextChance = 0;
            // A suit is skipped when its neighbour count reaches playersPerDeal - 1 or when either
            // side has no ranks.
            if(safeNeighborCount < DeckConstants.playersPerDeal - 1 && !behindRanks.isEmpty() && !aheadRanks.isEmpty())
            {
                final Iterator<Rank> ownRanks = behindRanks.rankIterator(), foeRanks = aheadRanks.rankIterator();
                // aheadRanks is non-empty after the check above, so this first next() cannot fail.
                int needRank = foeRanks.next().ordinal();
                float odds = 1, brokenCount = 0, behind = aheadRanks.size();
                // Applies the same shrinking as singleChance does for a player other than the
                // current one.
                if(pessimistic)
                    behind *= 1 - Math.min(DeckConstants.remainderCards, behind) / (DeckConstants.remainderCards + DeckConstants.cardsPerPile);
                // rankCount marks the foe ranks as exhausted.
                while(ownRanks.hasNext() && behind > 0 && needRank < DeckConstants.rankCount)
                {
                    final int nextRank = ownRanks.next().ordinal();
                    // Each foe rank below the current own rank counts as broken, and the count is
                    // then capped at the remaining ahead size.
                    while(needRank < nextRank)
                    {
                        brokenCount += 1;
                        if(foeRanks.hasNext())
                            needRank = foeRanks.next().ordinal();
                        else
                            needRank = DeckConstants.rankCount;
                    }
                    brokenCount = Math.min(behind, brokenCount);
                    final float useOdds;
                    // With no broken rank, the step adds min(1, behind). Otherwise the remaining
                    // odds are multiplied by a keep factor 2^(1 - broken), which is 1 with any
                    // neighbour holding the suit. They are also multiplied by a spare factor 1 -
                    // 2^-(behind - broken), which is 0 with such a neighbour. Example: odds 1,
                    // broken 1, behind 3, no neighbour: 1 × 1 × 0.75 = 0.75.
                    if(brokenCount <= 0)
                        useOdds = Math.min(1, behind);
                    else
                    {
                        useOdds = odds * (safeNeighborCount > 0 ? 1 : (float)Math.pow(2, 1 - brokenCount)) * (safeNeighborCount > 0 ? 0 : 1 - (float)Math.pow(2, -(behind - brokenCount)));
                        // The broken tally decays the same way the ahead count does.
                        brokenCount -= 2 - (safeNeighborCount > 0 ? 1 : (float)Math.pow(2, 1 - brokenCount));
                    }
                    nextChance += useOdds;
                    // a certain win caps the chance at one
                    if(nextChance >= 1)
                    {
                        nextChance = 1;
                        break;
                    }
                    // Removing the used odds means later ranks can only add what is left.
                    odds -= useOdds;
                    // The decay is a flat 1 only when more than one neighbour holds the suit; with
                    // one or none it takes the power-of-two form.
                    behind -= 2 - (safeNeighborCount > 1 ? 1 : (float)Math.pow(2, 1 - behind));
                }
            }
            chance = Math.max(chance, nextChance);
        }
        return chance;
    }

    /**
     * Adds up a per-rank chance over the own ranks and caps the sum at their count. The early
     * returns mirror pairWinChance, with aheadCount taking the place of the ahead list size.
     */
    public static float lowerRankChance(int rank, final RankList behindRanks, final RankList aheadRanks, float aheadCount)
    {
        final int ownCount = behindRanks.size();
        if(ownCount <= 0)
            return 0;
        if(aheadCount <= 0 || rank >= DeckConstants.playersPerDeal - 1)
            return ownCount;
        final Iterator<Rank> ownRanks = behindRanks.rankIterator(), foeRanks = aheadRanks.rankIterator();
        // A positive aheadCount is taken to mean that aheadRanks holds at least one rank.
        int needIndex = foeRanks.next().ordinal();
        float match = 0, missCount = 0;
        while(ownRanks.hasNext() && aheadCount > 0 && needIndex < DeckConstants.rankCount)
        {
            final int ownIndex = ownRanks.next().ordinal();
            while(needIndex < ownIndex)
            {
                missCount += 1;
                if(foeRanks.hasNext())
                    needIndex = foeRanks.next().ordinal();
                else
                    needIndex = DeckConstants.rankCount;
            }
            missCount = Math.min(aheadCount, missCount);
            // The miss tally here is capped but never decayed. Example with rank 0, one miss and
            // aheadCount 3: 1 - 1 × (1 - 2^-2) = 0.25 is added. With a positive rank, each step
            // with a miss adds a full 1.
            if(missCount > 0)
                match += 1 - (rank > 0 ? 1 : (float)Math.pow(2, 1 - missCount)) * (aheadCount - missCount > 0 && rank <= 0 ? 1 - (float)Math.pow(2, -(aheadCount - missCount)) : 0);
            aheadCount -= 2 - (rank > 0 ? 1 : (float)Math.pow(2, 1 - aheadCount));
        }
        return Math.min(match, ownCount);
    }

    /**
     * Returns a credit capped at goodDiscards.length. With a high rank or no ahead ranks, it
     * simply counts the good discards present in behindRanks.
     */
    public static float coverageChance(int rank, final Rank[] goodDiscards, final RankList behindRanks, final RankList aheadRanks)
    {
        if(behindRanks.isEmpty())
            return 0;
        if(rank >= DeckConstants.playersPerDeal - 1 || aheadRanks.isEmpty())
        {
            // rank is reused here as the counter.
            rank = 0;
            for(Rank k : goodDiscards)
                if(behindRanks.contains(k))
                    ++rank;
            return rank;
        }
        float aheadCount = aheadRanks.size();
        final float [] matchCounts = new float[goodDiscards.length], missCounts = new float[goodDiscards.length];
        Arrays.fill(matchCounts, 0);
        Arrays.fill(missCounts, 0);
        final Iterator<Rank> ownRanks = behindRanks.rankIterator(), foeRanks = aheadRanks.rankIterator();
        int needIndex = foeRanks.next().ordinal();
        final boolean [] gotEquals = new boolean[goodDiscards.length];
        final float [] singleMisses = new float[goodDiscards.length], setupMisses = new float[goodDiscards.length];
        Arrays.fill(gotEquals, false);
        Arrays.fill(singleMisses, 0);
        Arrays.fill(setupMisses, 0);
        float missCount = 0;
        // This walk does not stop when the ahead count runs out; it ends only when either side is
        // exhausted.
        while(ownRanks.hasNext() && needIndex < DeckConstants.rankCount)
        {
            final int ownIndex = ownRanks.next().ordinal();
            while(needIndex < ownIndex)
            {
                missCount += 1;
                if(foeRanks.hasNext())
                    needIndex = foeRanks.next().ordinal();
                else
                    needIndex = DeckConstants.rankCount;
            }
            missCount = Math.min(aheadCount, missCount);
            final float singleOdds;
            if(missCount > 0)
            {
                // Example: rank 0, a miss tally of 1 and aheadCount 3 give keepOdds 1 and spare 2.
                // singleOdds is then 1 - 0.75 × 1 = 0.25, and the tally drops to 0.
                final float keepOdds = rank > 0 ? 1 : (float)Math.pow(2, 1 - missCount);
                final float spare = aheadCount - missCount;
                missCount -= 2 - keepOdds;
                singleOdds = 1 - (1 - (rank > 0 ? 0 : (float)Math.pow(2, -spare))) * keepOdds;
            }
            else
                singleOdds = 0;
            // find the highest good discard not above the current rank
            int nextDiscard = DeckConstants.rankCount;
            int slot;
            // Scanning from the last slot downward, slot ends at -1 when the own rank is below
            // every good discard, and such a rank adds no credit.
            for(slot = goodDiscards.length; --slot >= 0; )
            {
                nextDiscard = goodDiscards[slot].ordinal();
                if(ownIndex < nextDiscard)
                    continue;
                break;
            }
            if(slot >= 0)
            {
                // An own rank equal to a good discard credits singleMisses for that slot and skips
                // the ahead decay for this step.
                if(nextDiscard == ownIndex)
                {
                    gotEquals[slot] = true;
                    singleMisses[slot] += singleOdds;
                    continue;
                }
                // The inner loop only clears singleMisses for the slot when it is positive. So an
                // own rank above that slot's discard drops odds an equal rank credited earlier,
                // then adds its own odds to setupMisses.
                for(float j = 0; j <= slot; j++)
                    if(singleMisses[slot] > 0)
                    {
                        singleMisses[slot] = 0;
                        break;
                    }
                setupMisses[slot] += singleOdds;
            }
            if(aheadCount > 0)
                aheadCount -= 2 - (rank > 0 ? 1 : (float)Math.pow(2, 1 - aheadCount));
        }
        // Both kinds of credit count toward the total.
        float total = 0;
        for(int k = 0; k < goodDiscards.length; k++)
            total += singleMisses[k] + setupMisses[k];
        return Math.min(total, goodDiscards.length);
    }

    /**
     * Gives 1 minus the share of own ranks that lowerRankChance counts, using the full ahead size,
     * and 1 when there are no own ranks; 4 own ranks and a lowerRankChance of 1 give 0.75.
     */
    public static float residualChance(int rank, final RankList behindRanks, final RankList aheadRanks)
    {
        final float aheadCount = aheadRanks.size();
        final int behindCount = behindRanks.size();
        return behindCount > 0 ? 1 - lowerRankChance(rank, behindRanks, aheadRanks, aheadCount) / behindCount : 1;
    }

    /**
     * Each suit other than currentSuit with an empty pile adds 1. A non-empty one subtracts min(1,
     * 0.7 × lowerRankChance), with the neighbour count as the rank argument. The total is clamped
     * to 0..1; one empty suit plus one suit with lowerRankChance 0.5 gives 1 - 0.35 = 0.65.
     */
    public static float otherSuitsSafety(final AiPlayer player, final Suit currentSuit)
    {
        float result = 0;
        for(Suit s : Suit.values())
            if(s != currentSuit)
            {
                final RankList sr = player.getSuitPile(s);
                if(sr.isEmpty())
                    ++result;
                else
                {
                    final int safeNeighborCount = player.countNeighborsWithSuit(s);
                    final RankList ar = player.getPileView(s.ordinal());
                    final float m = CardOdds.lowerRankChance(safeNeighborCount, sr, ar, ar.size());
                    result -= Math.min(1, m * 0.7f);
                }
            }
        return Math.min(1, Math.max(result, 0));
    }

    /**
     * Computes 1 minus 0.8 times the coverage per good discard, minus 0.19 times the fraction of
     * ranks absent from behindRanks, floored at 0. Coverage is taken with rank 0, so its
     * power-of-two forms apply. Zero coverage and all rankCount ranks present give 1.
     */
    public static float overallSafety(final Rank[] goodDiscards, final RankList behindRanks, final RankList aheadRanks)
    {
        final float m = CardOdds.coverageChance(0, goodDiscards, behindRanks, aheadRanks);
        return Math.max(0, 1 - m * 0.8f / goodDiscards.length - (1 - (float)behindRanks.size() / DeckConstants.rankCount) * 0.19f);
    }

    /**
     * Returns the own size after one decay step, applied only when rank is below suitCount - 1.
     * Example: size 3, rank 0, two leading ranks below value: 3 - (2 - 2^-1) = 1.5. With a
     * positive rank the result is 3 - 1 = 2.
     */
    public static float remainingAfter(int rank, final int value, final RankList ownRanks)
    {
        float aheadCount = ownRanks.size();
        if(rank < DeckConstants.suitCount - 1)
        {
            int below = 0;
            final Iterator<Rank> ownReverseRanks = ownRanks.rankIterator();
            // Counting stops at the first rank whose ordinal is not below value.
            while(ownReverseRanks.hasNext() && ownReverseRanks.next().ordinal() < value)
                ++below;
            aheadCount -= 2 - (rank > 0 ? 1 : (float)Math.pow(2, 1 - below));
        }
        return aheadCount;
    }

    /**
     * Gives a symmetric ease-in-out on 0..1: the first half rises as a power of 2·input, the
     * second half mirrors it, and the two meet at 0.5. With exponent 2, an input of 0.25 gives
     * 0.125 and 0.75 gives 0.875.
     */
    public static float easeInOut(final float input, final float exponent)
    {
        final float x = 2 * input;
        return (x <= 1) ? 0.5f * (float)Math.pow(x, exponent) : 1 - 0.5f * (float)Math.pow(2 - x, exponent);
    }

    /**
     * Builds a SoundManager that starts disabled, with stream type 1, resources from the context,
     * a load listener that holds a back-reference to it, and the given volume. Each call creates a
     * new java.util.Timer, whose background thread runs until it is cancelled, so the caller owns
     * that lifetime.
     */
    public static SoundManager createAnimator(final Context context, final float volume)
    {
        final SoundManager result = new SoundManager();
        result.enabled = false;
        result.resources = context.getResources();
        result.streamType = 1;
        result.loadListener = new LoadCompleteListener(result);
        result.timer = new Timer();
        result.setVolume(volume);
        return result;
    }

    /**
     * Picks one own rank at random from a candidate set, or returns null when there are no own
     * ranks or nothing qualifies. Walking in cursor order, it skips bad ranks and ranks at or past
     * highestRank's index, and stops at the first rank below lowestRank's index.
     */
    public static Rank pickRank(final AiPlayer player, final RankList ownRanks, final RankList aheadRanks, final Rank[] goodRanks, final Rank[] badRanks, final Rank highestRank, final Rank lowestRank, final boolean preferRed)
    {
        if(ownRanks.isEmpty())
            return null;
        final ArrayList<Rank> selectRanks = new ArrayList<Rank>(ownRanks.size());
        boolean needGood = false;
        final RankCursor nextCards = ownRanks.cursor(false, preferRed), aheadCards = aheadRanks.cursor(false, preferRed);
        // -1 stands for no ahead rank left.
        int aheadIndex = (aheadCards.rankIterator.hasNext()) ? aheadCards.nextIndex() : -1;
        // Order indexes follow the cursor's direction so that the bounds and comparisons agree
        // with the walk.
        final boolean descending = nextCards.reversed;
        // Null bounds default to rankCount and 0.
        final int maxIndex = (highestRank == null) ? DeckConstants.rankCount : highestRank.orderIndex(descending), minIndex = (lowestRank == null) ? 0 : lowestRank.orderIndex(descending);
        while(nextCards.rankIterator.hasNext())
        {
            final Rank currentRank = nextCards.nextRank();
            if(badRanks != null && CompatHelper.indexOfObject(badRanks, currentRank) >= 0)
                continue;
            final int currentIndex = currentRank.orderIndex(descending);
            if(currentIndex >= maxIndex)
                continue;
            else if(currentIndex < minIndex)
                break;
            else if(currentIndex < aheadIndex)
            {
                if(!selectRanks.isEmpty())
                    break;
                do
                {
                    if(aheadCards.rankIterator.hasNext())
                        aheadIndex = aheadCards.nextIndex();
                    else
                        aheadIndex = -1;
                }
                while(currentIndex < aheadIndex);
            }
            if(goodRanks != null && CompatHelper.indexOfObject(goodRanks, currentRank) >= 0)
            {
                // The first good rank discards the candidates gathered so far, and from then on
                // only good ranks are added.
                if(!needGood)
                {
                    needGood = true;
                    selectRanks.clear();
                }
            }
            else if(needGood)
                continue;
            selectRanks.add(currentRank);
        }
        // player.random makes the choice among the candidates.
        return selectRanks.isEmpty() ? null : selectRanks.get(player.random.nextInt(selectRanks.size()));
    }

    /**
     * Pairs currentSuit with a rank picked without good, bad or bound filters. The rank is null
     * when nothing qualifies and is passed to PlayingCard.of as is.
     */
    public static PlayingCard pickCard(final AiPlayer player, final Suit currentSuit, final RankList behindRanks, final RankList aheadRanks, final boolean preferRed)
    {
        return PlayingCard.of(currentSuit, pickRank(player, behindRanks, aheadRanks, null, null, null, null, preferRed));
    }
}
