/*
 * Tracks one player's score over a session: a signed unit count, the last computed points, packed
 * penalty and award entries, and which games the player has already played. addScore turns the
 * player's units and the contract's unit value into points and files a packed entry under
 * penalties or awards, and sumUnits decodes those entries back into totals. The played-games map
 * drives getUnplayedGames, whose order comes from the kings-as-boys setting read at construction.
 * writeState and readState stream the fields in one fixed order.
 */
package com.calnozo.kingsolo.hand;

import app.annotations.TypeMarker;
import app.game.rules.Contract;
import app.game.settings.TweakSet;
import app.game2.GameState;

import com.calnozo.kingsolo.game.type.GameType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

@TypeMarker public class PlayerScore implements Serializable {
  private static final long serialVersionUID = 3394868778866276952L;

  /**
   * Each entry keeps its point magnitude above bit 7, so shifting right by 7 drops the round and
   * deal bits; for example, 2581 >>> 7 is 20. An empty list sums to 0.
   */
  public static int sumUnits (LinkedList<Short> hands) {
    try {
      int sum = 0;
      for (Iterator<Short> items = hands.iterator(); items.hasNext();) sum += items.next() >>> 7;
      return sum;
    }
    catch (NoSuchElementException nsee) {
      return 0;
    }
  }

  @TypeMarker public enum Prognosis {
    UNDEFINED, CREDIT, DEBIT
  }
  /**
   * Written by ordinal in writeState; readState maps an ordinal outside the enum back to
   * UNDEFINED.
   */
  public Prognosis prognosis = Prognosis.UNDEFINED;

  public String name;
  // Note that units is signed
  private int units = 0;

  /**
   * Each addScore call overwrites this value rather than adding to it.
   */
  protected int collectedPoints = 0;

  private LinkedList<Short> penalties;
  private LinkedList<Short> awards;

  // Flag specifying whether kings are boys
  private boolean kingsAreBoys;
  /**
   * Each value packs roundIndex shifted left by 3 with dealIndex in the low three bits, as
   * recordPlayedGame writes it.
   */
  private Map<GameType, Byte> playedGames;

  public PlayerScore (String name, TweakSet settings) {
    this.name = name;
    penalties = new LinkedList<Short>();
    awards = new LinkedList<Short>();
    // Read once here and not restored by readState, so getGameTypes and getUnplayedGames follow
    // the settings passed to the constructor.
    kingsAreBoys = settings.kingsBoys.getBooleanValue();
    playedGames = new HashMap<GameType, Byte>();
  }

  public final GameType[] getGameTypes () {
    return (kingsAreBoys) ? GameType.boysGames : GameType.kingsGames;
  }
  public final int getAwardTotal () { return sumUnits(awards); }
  public final int getPenaltyTotal () { return sumUnits(penalties); }
  public final int getCollectedPoints () { return collectedPoints; }
  public final int getUnits () { return units; }
  public final void resetUnits () { units = 0; }
  public final void addUnits (int diff) { units += diff; }

  public final LinkedList getAwards () { return awards; }
  public final LinkedList getPenalties () { return penalties; }
  public final Map getPlayedGames () { return playedGames; }
  public final void recordPlayedGame (GameState state, GameType game) {
    playedGames.put(game, (byte) ((state.roundIndex << 3) | state.dealIndex));
  }
  public final LinkedList getUnplayedGames () {
    // The array view from Arrays.asList is copied into a LinkedList so the iterator below can
    // remove from it; the result keeps the game order of the setting.
    LinkedList<GameType> games = new LinkedList<GameType>(Arrays.asList((kingsAreBoys) ? GameType.boysGames : GameType.kingsGames));
    for (Iterator<GameType> items = games.iterator(); items.hasNext();) {
      if (playedGames.containsKey(items.next())) items.remove();
    }
    return games;
  }

  public final void addScore (GameState gameState, Contract contract) {
    // For example, trump -20 and 1 unit give -20, and at round 2, deal 5 the penalty entry is (20
    // << 7) | (2 << 3) | 5 = 2581. Zero points record nothing.
    collectedPoints = contract.trump * units;
    // Penalties store the magnitude, so sumUnits yields a positive total for both lists.
    if (collectedPoints < 0) penalties.add((short) ((-collectedPoints << 7) | (gameState.roundIndex << 3) | gameState.dealIndex));
    else if (collectedPoints > 0) awards.add((short) ((collectedPoints << 7) | (gameState.roundIndex << 3) | gameState.dealIndex));
  }

  public final void writeState (ObjectOutputStream output) throws IOException {
    // Two zero shorts lead the stream and readState reads and discards them, so both methods must
    // keep them in the same place and order.
    output.writeShort(0);
    output.writeShort(0);

    output.writeUTF(name);
    // Narrowed to 16 bits; readShort sign-extends it again on the way back.
    output.writeShort((short) units);
    output.writeShort((short) collectedPoints);
    output.writeShort((short) prognosis.ordinal());
    output.writeObject(playedGames);
    output.writeObject(penalties);
    output.writeObject(awards);
  }
  @SuppressWarnings("unchecked")
  public final void readState (ObjectInputStream input)  throws IOException, ClassNotFoundException {
    input.readShort();
    input.readShort();

    name = input.readUTF();
    // Note that units is signed
    units = input.readShort();

    collectedPoints = input.readShort();
    int index = input.readShort();
    Prognosis[] values = Prognosis.values();
    prognosis = ((index < 0) || (index >= values.length)) ? Prognosis.UNDEFINED : values[index];
    // These unchecked casts hold only when the stream carries the map and the two lists in the
    // order writeState writes them.
    playedGames = (Map<GameType, Byte>) input.readObject();
    penalties = (LinkedList<Short>) input.readObject();
    awards = (LinkedList<Short>) input.readObject();
  }
}
