package com.calnozo.kingsolo.data;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

@app.annotations.TypeMarker
public enum Suit {
	
	/**
	 * The order matters: isRed() needs the red suits at odd ordinals.
	 */
	CLUBS('♣', Color.rgb(0x66, 0x66, 0x66), Color.rgb(0, 0x99, 0)),						// 0
	DIAMONDS('♦', Color.rgb(0x88, 0, 0), Color.rgb(0x22, 0x22, 0xff)),					// 1
	SPADES('♠', Color.rgb(0x11, 0x11, 0x11)),											// 2
	HEARTS('♥', Color.rgb(0xdd, 0x00, 0x00));											// 3
	
	public char sign;
	private int color;
	private int color4c;
	/**
	 * Cached from values(), which builds a new array on each call; ofIndex() accepts indices 0 to
	 * count-1, so count is 4 here.
	 */
	public static int count = Suit.values().length;
	/** The contract suit value of a no-trump game, after the four suits. */
	public static final int noTrumpIndex = 4;
	
	Suit(char c, int colNormal, int colFourColor) {
		this.sign = c;
		this.color = colNormal;
		this.color4c = colFourColor;
	}
	/**
	 * Uses the same color in both modes, so spades and hearts keep their colors in the four-color
	 * scheme.
	 */
	Suit(char c, int col) {
		this(c, col, col);
	}
	
	/** Returns whether the suit is red (hearts or diamonds) or not (clubs or spades).<br>
	 * It inspects the lowest bit of the suit index, relying on red and black suits alternating so that red suits have odd indices.<br>
	 * So if you change the suits order this will break. */
	public final boolean isRed() {
		return (ordinal() & 0x1) != 0;
	}
	
	public final Spannable getSignSpan() {
		Spannable s = new SpannableString(String.valueOf(sign));
		// Ignores the per-suit colors and the four-color setting; OR-ing in 0xff000000 keeps the
		// alpha opaque.
		int c = isRed() ? 0xff000000 | Color.RED : 0xff000000 | Color.BLACK;
		s.setSpan(new ForegroundColorSpan(c), 0, s.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		return s;
	}
	
	public final int getColor(boolean fourColor) {
		return fourColor ? color4c : color;
	}
	
	/** Gets a suit from its index. Supply values from 0 to {@link #count}-1.<br>
	 * Returns <code>null</code> if the index is invalid. */
	public static Suit ofIndex(int i) {
		final Suit[] suits = Suit.values();
		return i >= 0 && i < suits.length ? suits[i] : null;
	}
	
}
