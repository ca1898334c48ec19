package com.calnozo.kingsolo.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.hand.PlayerScore;

import java.io.Serializable;
import java.util.LinkedList;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.MiscTask;
import app.game.TouchDispatchListener;
import app.game.config.DeckConstants;
import app.game2.TouchKeyController;

/**
 * Charts each player's score through the rubber, deal by deal, from the PlayerScore[] extra. A
 * touch closes it; at the end of a rubber (ForResult) it also closes itself after a while.
 */
public final class ScoreChartActivity extends Activity {

	/** Deals in a rubber. */
	public static final int DEAL_COUNT = DeckConstants.roundCount * DeckConstants.seatCount;

	@Override
	public final void attachBaseContext(Context base) {
		super.attachBaseContext(DeviceCompat.wrapLocale(base, ((KingSolo) base.getApplicationContext()).locale));
	}

	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.score_chart);
		final Serializable extra = getIntent().getSerializableExtra("com.calnozo.kingsolo.PlayerScore");
		// A missing or wrongly typed extra gives an empty chart.
		final Object[] scores = extra instanceof Object[] ? (Object[]) extra : new Object[0];
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		final ImageView chart = (ImageView) findViewById(R.id.chart);
		// The chart takes the full width and 3/4 of the screen height.
		chart.setImageBitmap(drawChart(scores, dm.widthPixels, dm.heightPixels * 3 / 4, dm.density));
		chart.setOnTouchListener(new TouchDispatchListener(2, this));
		if (getIntent().getBooleanExtra("com.calnozo.kingsolo.ForResult", false))
			new Handler(Looper.getMainLooper()).postDelayed(new MiscTask(16, this), 15000);
	}

	/** Deals that have a score entry, up to the last one. */
	public int played;

	/** Each player's running total (awards less penalties) after every deal of the rubber. */
	public final int[][] runningTotals(Object[] scores) {
		// Column 0 holds 0, before any deal; column d + 1 is the total after deal d.
		final int[][] totals = new int[scores.length][DEAL_COUNT + 1];
		for (int p = 0; p < scores.length; p++) {
			final PlayerScore score = (PlayerScore) scores[p];
			final int[] byDeal = new int[DEAL_COUNT];
			addPacked(byDeal, score.getAwards(), 1);
			addPacked(byDeal, score.getPenalties(), -1);
			for (int d = 0; d < DEAL_COUNT; d++) totals[p][d + 1] = totals[p][d] + byDeal[d];
		}
		return totals;
	}

	/** Adds the points of entries packed as points << 7 | round << 3 | deal to their deals. */
	private void addPacked(int[] byDeal, LinkedList entries, int sign) {
		for (Object o : entries) {
			// The short is read as unsigned 16 bits, so points run from 0 to 511.
			final int v = ((Short) o) & 0xffff;
			// For example, v = 10 << 7 | 2 << 3 | 1 is round 2, deal 1, 10 points; with seatCount
			// 4 that is deal index 9.
			final int deal = ((v >> 3) & 0xf) * DeckConstants.seatCount + (v & 0x7);
			// Penalties come in with sign -1. Deals past the rubber add nothing.
			if (deal < byDeal.length) byDeal[deal] += sign * (v >>> 7);
			played = Math.max(played, deal + 1);
		}
	}

	private Bitmap drawChart(Object[] scores, int w, int h, float density) {
		final int[][] totals = runningTotals(scores);
		// Starting at 0 keeps the zero line inside the chart.
		int min = 0, max = 0;
		for (int[] t : totals)
			for (int d = 0; d <= DEAL_COUNT; d++) {
				min = Math.min(min, t[d]);
				max = Math.max(max, t[d]);
			}
		// Bitmap.createBitmap rejects zero sizes, so each side is at least 1.
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final float pad = 24 * density, text = 14 * density;
		// The space above y0 holds the row of names and totals.
		final float x0 = pad, x1 = w - pad, y0 = pad + 2 * text, y1 = h - pad;
		// max(1, …) avoids a division by zero when every total is 0. For example, min -20 and max
		// 60 over 400 px gives 5 px per point.
		final float dx = (x1 - x0) / DEAL_COUNT, dy = (y1 - y0) / Math.max(1, max - min);
		// grid: one line a round, the zero line stronger
		paint.setColor(0xff606060);
		for (int r = 0; r <= DeckConstants.roundCount; r++)
			canvas.drawLine(x0 + r * DeckConstants.seatCount * dx, y0, x0 + r * DeckConstants.seatCount * dx, y1, paint);
		paint.setColor(0xffc0c0c0);
		// With min -20 and 5 px per point, the zero line is 100 px above the bottom.
		canvas.drawLine(x0, y1 - (0 - min) * dy, x1, y1 - (0 - min) * dy, paint);
		paint.setStrokeWidth(3 * density);
		paint.setTextSize(text);
		for (int p = 0; p < totals.length; p++) {
			// Colours repeat when there are more players than colours.
			paint.setColor(CompatHelper.resolveColor(getResources(), TouchKeyController.TEXT_COLORS[p % TouchKeyController.TEXT_COLORS.length]));
			// Lines stop at the last played deal. The label uses the final column, to which later
			// deals add nothing.
			for (int d = 0; d < played; d++)
				canvas.drawLine(x0 + d * dx, y1 - (totals[p][d] - min) * dy, x0 + (d + 1) * dx, y1 - (totals[p][d + 1] - min) * dy, paint);
			final PlayerScore score = (PlayerScore) scores[p];
			// a blank name at the local seat shows as the table shows it
			final String name = (p == 0 && score.name.length() == 0) ? getString(R.string.ngDfltHmName) : score.name;
			// The names share the width in equal slots, one per player.
			canvas.drawText(name + ": " + totals[p][DEAL_COUNT], x0 + p * (x1 - x0) / totals.length, pad + text, paint);
		}
		return bitmap;
	}
}
