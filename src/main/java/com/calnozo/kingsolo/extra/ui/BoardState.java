package com.calnozo.kingsolo.extra.ui;

import com.calnozo.kingsolo.data.PlayingCard;

/**
 * The evaluated hand of one row: its type (1 best to 10), the values that order hands of the same
 * type, and the cards that make the hand.
 */
public final class BoardState {
    /**
     * Lower is better. Hands of the same type are ordered by values.
     */
    public int type;
    public int[] values;
    public PlayingCard[] cards;
}
