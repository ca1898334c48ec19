/*
 * Maps each game or contract to a rule class, a signed unit value and media resources, and builds
 * the matching Contract object. createRule instantiates the handler class by reflection,
 * preferring a constructor that takes TweakSet. It then stamps the new contract with this type,
 * its unit value and a point count derived from that value. The two static arrays give the
 * eight-game order a player works through, chosen by whether kings count as boys; they differ only
 * in their third and fourth entries.
 */
package com.calnozo.kingsolo.game.type;

import app.annotations.TypeMarker;
import app.game.config.DeckConstants;
import app.game.rules.Contract;
import app.game.rules.JackKingContract;
import app.game.rules.KingOfHeartsContract;
import app.game.rules.LowTrickContract;
import app.game.rules.HeartsContract;
import app.game.rules.OpenContract;
import app.game.rules.QueenContract;
import app.game.rules.SuitContract;
import app.game.settings.TweakSet;

import com.calnozo.kingsolo.R;

import java.lang.reflect.Constructor;

/**
 * A class holding the properties and the rules of the different game types.
 * Each enum element represents a different game/contract.
 */
@TypeMarker public enum GameType {
    /**
     * Negative unit values mark penalty games and positive ones award games; createRule divides
     * -40 by a negative value to get the points count.
     */
    NOTRICKS(OpenContract.class, -4, 2131034217, R.string.gtNoTricks, R.string.hnNoTricks, R.raw.an_trks),
    NOHEARTS(HeartsContract.class, -5, 2131034213, R.string.gtNoHearts, R.string.hnNoHearts, R.raw.an_hrts),
    NOBOYS(JackKingContract.class, -5, 2131034211, R.string.gtNoBoys, R.string.hnNoBoys, R.raw.an_boys),
    NOJACKS(JackKingContract.class, -10, 2131034214, R.string.gtNoJacks, R.string.hnNoJacks, R.raw.an_jcks),
    NOQUEENS(QueenContract.class, -10, 2131034212, R.string.gtNoQueens, R.string.hnNoGirls, R.raw.an_qns),
    NOGIRLS(QueenContract.class, -10, 2131034212, R.string.gtNoGirls, R.string.hnNoGirls, R.raw.an_grls),
    NOLAST(LowTrickContract.class, -20, 2131034216, R.string.gtNoLast, R.string.hnNoLast, R.raw.an_last),
    NOKING(KingOfHeartsContract.class, -40, 2131034215, R.string.gtNoKing, R.string.hnNoKing, R.raw.an_king),
    /**
     * Both award entries share the same class, unit value and strings, and pass 0 as their sound
     * resource.
     */
    AWARD1(SuitContract.class, 12, 2131034208, R.string.gtAward, R.string.hnAward, 0),
    AWARD2(SuitContract.class, 12, 2131034208, R.string.gtAward, R.string.hnAward, 0);

  /**
   * isBaseGame compares ordinals against this value, so the first eight constants, NOTRICKS
   * through NOKING, are base games and the two awards are not.
   */
  public static final int baseGameCount = 8;

  // Game order when kings are considered boys
  public static final GameType[] boysGames = new GameType[] {
      NOTRICKS, NOHEARTS, NOBOYS, NOGIRLS, NOLAST, NOKING, AWARD1, AWARD2
  };
  // Game order when kings are considered kings
  public static final GameType[] kingsGames = new GameType[] {
      NOTRICKS, NOHEARTS, NOJACKS, NOQUEENS, NOLAST, NOKING, AWARD1, AWARD2
  };

  /**
   * The class must declare either a constructor taking TweakSet or a no-argument one, and must
   * produce a Contract, for createRule to return a rule.
   */
  public final transient Class handlerClass;

  private int unitValue;
  private int iconResId;
  private int titleResId, descrResId, sndResId;

  private GameType (Class handler, int uValue, int iconResId, int titleResId, int hintResId, int sndResId) {
    this.handlerClass = handler; this.unitValue = uValue;
    this.iconResId = iconResId;
    this.titleResId = titleResId;
    this.descrResId = hintResId;
    this.sndResId = sndResId;
  }
  public final boolean isBaseGame () { return ordinal() < baseGameCount; }

  public final int getUnitValue () { return unitValue; }
  public final int getIconResId () { return iconResId; }
  public final int getTitleResId () { return titleResId; }
  public final int getDescrResId () { return descrResId; }
  public final int getSndResId () { return sndResId; }

  public final Contract createRule (TweakSet settings) {
    Class handler = handlerClass;
    try {
      Contract contract;
      try {
        // This constructor is tried first; when the class declares none, NoSuchMethodException
        // switches to the no-argument constructor below.
        Constructor ctor = handler.getDeclaredConstructor(TweakSet.class);
        contract = (Contract) ctor.newInstance(settings);
      }
      catch (NoSuchMethodException nme) {
        Constructor ctor = handler.getDeclaredConstructor();
        contract = (Contract) ctor.newInstance();
      }
      contract.gameType = this;

      int uValue = getUnitValue();
      // trump receives the signed unit value; PlayerScore.addScore later multiplies it by the
      // player's units.
      contract.trump = uValue;
      // For penalty games this is -40 / unitValue: NOTRICKS -4 gives 10, NOHEARTS -5 gives 8,
      // NOLAST -20 gives 2, NOKING -40 gives 1. Award games get DeckConstants.cardsPerPlayer.
      contract.points = (uValue < 0) ? -40 / uValue : DeckConstants.cardsPerPlayer;
      return contract;
    }
    catch (Exception exc) {
      // Any reflection or instantiation failure is printed and reported to the caller as null.
      exc.printStackTrace();
      return null;
    }
  }
}
