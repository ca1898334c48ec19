/*
 * Lists the kinds of player seat, each with name and short-name string resources and a skill value
 * that rises from NOVICE at 1 to SMART at 3, with REMOTE at 6 and HUMAN carrying zeros for all
 * three.
 */
package com.calnozo.kingsolo.hand;

import com.calnozo.kingsolo.R;

import java.io.Serializable;

import app.annotations.TypeMarker;

@TypeMarker public enum PlayerType implements Serializable {

  NOVICE (R.string.plrTypeNov, R.string.plrTypeNovS, 1),
  AVERAGE (R.string.plrTypeAvg, R.string.plrTypeAvgS, 2),
  SMART (R.string.plrTypeSmt, R.string.plrTypeSmtS, 3),
  REMOTE (R.string.plrTypeRem, R.string.plrTypeRemS, 6),
  HUMAN (0, 0, 0);

  private int nameResId;
  private int shortNameResId;
  private int skillValue;

  private PlayerType (int nameRid, int shortNameRid, int value) {
    nameResId = nameRid;
    shortNameResId = shortNameRid;
    skillValue = value;
  }
  public final int getNameResId () { return nameResId; }
  public final int getShortNameResId () { return shortNameResId; }

  public final int getSkillValue () { return skillValue; }
}
