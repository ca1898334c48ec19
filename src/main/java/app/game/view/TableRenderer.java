package app.game.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.calnozo.common.widget.PCBoardView;
import com.calnozo.kingsolo.data.PlayingCard;
import com.calnozo.kingsolo.data.Suit;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.hand.PlayerScore;

import java.util.ArrayList;
import java.util.List;

import ai.CardOdds;
import app.compat.CompatHelper;
import app.game.config.DeckConstants;
import app.game.players.CardZone;
import app.game.players.GameHand;
import app.game.rules.Contract;
import app.game.rules.SuitContract;
import app.game.settings.CardStyle;
import app.game.settings.Settings;
import app.game.util.MenuUtils;
import app.game2.CardFilter;
import app.game2.GamePhase;
import app.game2.GameState;
import app.game2.TouchKeyController;

/**
 * Draws the card table of a game into the idle buffer of the board view and swaps the buffers.
 * Not a view: GameActivity fills its fields, the round thread draws through it and waits on its
 * monitor while a past trick is shown (focusIndex). Each hand (and, at index seatCount, the
 * talon) is kept as a bitmap that is rebuilt when its zone is marked changed.
 */
public final class TableRenderer {

	/**
	 * ARGB_8888 keeps an alpha channel, which the piles and labels need because they are cleared
	 * to transparent and drawn over the board.
	 */
	public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;

	/** Recycles the bitmap, if any. */
	public static void recycleBitmap(Bitmap bitmap) {
		// Null is allowed, so fields that were never filled can be passed straight in.
		if (bitmap != null) bitmap.recycle();
	}

	// set by the activity
	public RectF tmpRect;
	public Path tmpPath;
	public int hoverIndex, pressedIndex;
	/**
	 * -1 when no card moves, otherwise animateMove's eased progress from 0 to 1.
	 */
	public float animProgress;
	public float[] phaseOffsets;
	public int pileMode, pileStep;
	public GameActivity activity;
	public GameState game;
	public PCBoardView boardView;
	public Resources resources;
	public CardBitmapCache cardImages;
	public boolean styledDeck;
	public CardStyle deckStyle;
	public Bitmap[] cardBitmaps, avatarBitmaps;
	public int penaltyColor, awardColor, promptColor, placeholderColor, placeholderLightColor;
	public Paint dimPaint, highlightPaint, glowPaint, placeholderPaint, labelPaint, outlinePaint,
			promptPaint, fillPaint, plainPaint, fadePaint;
	public TextPaint dealNumberPaint, titlePaint;
	public boolean showStacks;
	public Bitmap[] stackBitmaps;
	public TouchKeyController controller;
	public String[] seatNames;

	// layout
	public float centerX, centerY, cardCenterX, cardCenterY;
	public int cardWidth, cardHeight, discardWidth, summaryWidth, summaryHeight;
	public float discardX, kittyX, summaryX, summaryY, labelX, labelY;
	public float cardSize;
	public int cardBitmapWidth, cardBitmapHeight, cardOverlap;
	public float cardSpacing;
	/** Pixels a moving card covers per frame, by the 0-based animation speed. */
	public float[] fanOffsets;

	// bitmaps
	public Bitmap infoBitmap, cardBack, doubleCardBack, trumpIcon;
	public Bitmap[] handBitmaps;

	// state
	public int viewMode;
	public boolean showSeatInfo, showBoard, showSuitLabels, showEmptySlots, highlightPlayable,
			showMessageBox, showInfoPanel;
	/** Seat whose trick card is highlighted, or -1. */
	public int selectedCardIndex;
	/** Index of the shown past trick in trickHistory, or -1. */
	public int focusIndex;
	public int dealerMode;

	/**
	 * The sheet's card height at scale 1, read once; it stays 0 until then, and later loads scale
	 * from it.
	 */
	private int sheetCardHeight;
	/**
	 * The paints' own sizes, saved on the first layout so that later layouts shrink from them and
	 * not from an already shrunk size.
	 */
	private float textSize, titleSize;
	private Bitmap seatInfoBitmap, summaryBitmap, discardBitmap, boardTexture;
	private String[] suitLabels;
	/**
	 * Both are rewritten on each use, so they are only touched while the monitor is held.
	 */
	private final RectF highlightBorder = new RectF();
	private final Matrix matrix = new Matrix();

	/** Sets the layout values and flags to their state before the first layout. */
	public final void initLayout() {
		// A centerX of 0 means no layout yet; refresh and invalidateBoard test it.
		centerX = centerY = 0;
		cardSize = 0;
		viewMode = 1;
		selectedCardIndex = focusIndex = -1;
		dealerMode = 1;
		// One entry per speed, filled by layoutBoard; the highest index moves farthest per frame.
		fanOffsets = new float[3];
		// One bitmap per seat, plus one at index seatCount for the talon.
		handBitmaps = new Bitmap[DeckConstants.seatCount + 1];
		suitLabels = new String[DeckConstants.seatCount];
	}

	//###########################################################################
	// Layout

	/** Lays the table out for a board of w by h pixels and loads the cards at the fitting size. */
	public final void layoutBoard(int w, int h) {
		// Held while the layout changes, so the round thread never draws a half-laid-out table.
		synchronized (this) {
			final float minSide = Math.min(w, h);
			centerX = w * 0.5f;
			centerY = h * 0.5f;
			// Cards are a fifth of the shorter side: on a 1080 by 1920 board, about 216 pixels
			// high.
			loadImages(Math.round(minSide * 0.2f));
			// cardWidth and cardHeight come from loadImages, so it must run before this.
			final int cw = cardWidth, ch = cardHeight;
			// The margin is 1.5% of the shorter side and at least 4 pixels: 16.2 for 1080.
			final float m = Math.max(4f, minSide * 0.015f);
			// Extra row height so that the selected card can rise above the others: 15% of 216 is
			// 32 pixels.
			cardOverlap = Math.round(ch * 0.15f);
			final float rowH = ch + cardOverlap;
			// Pixels per frame at each speed: 21.6, 43.2 and 86.4 on a 1080 side.
			fanOffsets[0] = minSide * 0.02f;
			fanOffsets[1] = minSide * 0.04f;
			fanOffsets[2] = minSide * 0.08f;

			// top strip: menu button, contract, summary; net buttons beside the contract
			labelX = labelY = m;
			cardCenterX = centerX;
			cardCenterY = m + ch * 0.5f;
			discardWidth = cw;
			discardX = centerX - cw * 1.25f;
			kittyX = centerX + cw * 1.25f;
			summaryWidth = cw * 2;
			summaryHeight = Math.round(ch * 0.6f);
			summaryX = w - m - summaryWidth * 0.5f;
			summaryY = m + summaryHeight * 0.5f;
			// Top of the area below the top strip, which is two margins plus a card.
			final float topY = 2 * m + ch;
			// texts no larger than the screen allows, so that the side labels do not meet
			if (textSize == 0) textSize = labelPaint.getTextSize();
			labelPaint.setTextSize(Math.min(textSize, minSide * 0.045f));
			promptPaint.setTextSize(labelPaint.getTextSize());
			if (titleSize == 0) titleSize = titlePaint.getTextSize();
			titlePaint.setTextSize(Math.min(titleSize, minSide * 0.05f));

			// Room for a side hand between the top strip and the bottom row: 1920 - 16.2 - 248 -
			// 248.4 - 16.2 gives about 1391.
			final float sideLength = h - m - rowH - topY - m;
			for (GameHand hand : game.players) {
				final PileLayout l = hand.state;
				l.cardWidth = cw;
				l.cardHeight = ch;
				l.minGap = cw * 0.12f;
				l.maxGap = cw * 0.6f;
				l.spread = cw * 0.2f;
				// Only a layout that already overlaps suit runs takes the new spread; 0 stays 0.
				if (l.overlap > 0) l.overlap = l.spread;
				// Angle 0 is the bottom seat, laid out level; the side seats are turned.
				if (l.angle == 0) {
					// room for a full hand with the talon, at most the width of the board
					l.areaWidth = Math.round(Math.min(w - 2 * m, cw + (DeckConstants.cardsPerPile + DeckConstants.remainderCards - 1) * l.maxGap));
					l.baseX = centerX;
					l.baseY = h - m - rowH * 0.5f;
				}
				else {
					l.areaWidth = Math.round(sideLength);
					// A positive angle puts the seat on the left, a negative one on the right.
					l.baseX = l.angle > 0 ? m + rowH * 0.5f : w - m - rowH * 0.5f;
					l.baseY = topY + sideLength * 0.5f;
				}
				// Maps the row bitmap to the screen: centre it on the origin, turn it, then move
				// it to the seat. Changing the order of these steps moves the row.
				l.matrix = new Matrix();
				l.matrix.setTranslate(-l.areaWidth * 0.5f, -rowH * 0.5f);
				l.matrix.postRotate(l.angle);
				l.matrix.postTranslate(l.baseX, l.baseY);
				// The screen bounds of the turned row, used by the turn highlight and the seat
				// labels.
				l.bounds = new RectF(0, 0, l.areaWidth, rowH);
				l.matrix.mapRect(l.bounds);
				// the seat's card in a trick lies between the centre and the seat
				final double a = Math.toRadians(l.angle);
				final float r = ch * 0.6f;
				// At angle 0, sin is 0 and cos is 1, so the bottom seat's card lies 0.6 card
				// heights below the centre.
				l.startX = centerX - (float) Math.sin(a) * r;
				l.startY = centerY + (float) Math.cos(a) * r;
				// The deal point lies halfway between the seat and the centre.
				l.dealX = (l.baseX + centerX) * 0.5f;
				l.dealY = (l.baseY + centerY) * 0.5f;
				// Every hand must be redrawn at the new card size.
				hand.changed = true;
			}
			// the talon, later the discards
			final PileLayout s = game.scoreboard.state;
			s.cardWidth = cw;
			s.cardHeight = ch;
			// Equal gaps, so the talon is never squeezed; its two cards take 1.55 card widths.
			s.minGap = s.maxGap = cw * 0.55f;
			s.areaWidth = Math.round(cw + s.maxGap * (DeckConstants.remainderCards - 1));
			s.baseX = s.startX = centerX;
			s.baseY = s.startY = topY + ch * 0.5f;
			game.scoreboard.changed = true;
			// The stacks were drawn at the old card size, and drawStack makes them again when
			// needed.
			if (stackBitmaps != null)
				for (int i = 0; i < stackBitmaps.length; i++) {
					recycleBitmap(stackBitmaps[i]);
					stackBitmaps[i] = null;
				}

			// These draw at the new sizes, so they must come after loadImages and the paint sizes.
			updateInfoBitmap();
			drawScoreBitmaps();
			updateHighlightBorder();
			if (game.pendingEvent != null) updateSeatInfo(game.pendingEvent);
			if (showInfoPanel) updateDiscardBitmap();
		}
		// Called after the lock is released, once the new layout is complete.
		boardView.setScreenSizeChanging(false);
	}

	/** Loads the faces at about the given card height, the back and the board texture. */
	private void loadImages(int height) {
		final Settings settings = game.options;
		final CardStyle[] styles = CardStyle.values();
		// A saved index past the last set uses the last set.
		final CardStyle style = styles[Math.min(settings.cardSet.getIntValue(), styles.length - 1)];
		final String key = "cs_" + style.suffix, name = style.getSheetName();
		// The first call loads at scale 1 only to learn the sheet's own card height.
		if (sheetCardHeight <= 0) {
			cardImages.loadSheets(1f, key, name);
			sheetCardHeight = cardImages.cardHeight;
		}
		// For example, a sheet card 300 high and a wanted height of 216 give a scale of 0.72.
		final float scale = height / (float) sheetCardHeight;
		cardImages.loadSheets(scale, key, name);
		cardWidth = cardBitmapWidth = cardImages.cardWidth;
		cardHeight = cardBitmapHeight = cardImages.cardHeight;
		cardSize = cardHeight;
		// A quarter-card step, which doubleCardBack uses to offset its two backs.
		cardSpacing = cardWidth * 0.25f;

		// Each old bitmap is recycled before its replacement is made, since layouts repeat.
		recycleBitmap(cardBack);
		cardBack = CardOdds.loadScaledBitmap(activity, cardWidth, cardHeight, settings.cardBack.formatLabel());
		recycleBitmap(doubleCardBack);
		doubleCardBack = stackBitmaps(new Bitmap[] { cardBack, cardBack }, DEFAULT_CONFIG, cardSpacing);
		final String texture = Settings.backgroundKey(settings.boardBkgr.getIntValue());
		recycleBitmap(boardTexture);
		// Null when the background setting has no texture; drawBoard then shows only the plain
		// colour.
		boardTexture = texture == null ? null : CardOdds.loadEncryptedBitmap(activity, texture, DEFAULT_CONFIG);
	}

	/** Lays the board out anew at its size, reloading the images after the settings changed. */
	public final void refresh() {
		// Only after a first layout; the size is rebuilt from the centre, as width = 2 * centerX.
		if (centerX > 0) layoutBoard(Math.round(2 * centerX), Math.round(2 * centerY));
	}

	//###########################################################################
	// Drawing

	/** Draws the board now, from any thread. */
	public final void invalidateBoard() {
		synchronized (this) {
			// Null while the view has no idle buffer, and then nothing is drawn.
			final Canvas canvas = boardView.getIdleCanvas();
			if (canvas == null || centerX <= 0) return;
			drawBoard(canvas);
			boardView.swapBuffers();
		}
	}

	/** Draws the whole table into the canvas. */
	public final synchronized void drawBoard(Canvas canvas) {
		final GameState game = this.game;
		final Settings settings = game.options;
		canvas.drawColor(settings.boardColour());
		if (boardTexture != null) {
			// The texture is tiled at alpha 96 of 255 (about 38%) over the colour. fillPaint is
			// shared, so its shader and alpha are reset afterwards.
			fillPaint.setShader(new BitmapShader(boardTexture, android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT));
			fillPaint.setAlpha(96);
			canvas.drawPaint(fillPaint);
			fillPaint.setShader(null);
			fillPaint.setAlpha(255);
		}

		// the hands
		final GameHand[] players = game.players;
		// In play the seat to act is in game.dealer, otherwise it is in game.leader.
		final int current = game.phase == GamePhase.PLAY ? game.dealer : game.leader;
		// a seat has a choice to make from the game's choice to the last trick
		if (highlightPlayable && current >= 0 && game.phase.compareTo(GamePhase.PICKING) >= 0 && game.phase.compareTo(GamePhase.PLAY) <= 0) {
			updateHighlightBorder();
			glowPaint.setColor(promptColor);
			glowPaint.setAlpha(170);
			canvas.drawRoundRect(highlightBorder, cardOverlap, cardOverlap, glowPaint);
		}
		for (int i = 0; i < players.length; i++) {
			final GameHand hand = players[i];
			// A hand is rebuilt only when its zone changed or no bitmap exists yet; otherwise the
			// cached bitmap, with its dimming, is drawn.
			if (hand.changed || handBitmaps[i] == null) {
				final CardFilter filter = highlightPlayable && i == current ? game.getPileFor(game.phase) : null;
				handBitmaps[i] = buildPile(handBitmaps[i], hand, cardOverlap, filter);
			}
			canvas.drawBitmap(handBitmaps[i], hand.state.matrix, plainPaint);
		}

		// the talon at its place (deal) or in the middle (exchange, result)
		final CardZone talon = game.scoreboard;
		final int t = DeckConstants.seatCount;
		if (talon.changed || handBitmaps[t] == null) handBitmaps[t] = buildPile(handBitmaps[t], talon, 0, null);
		if (viewMode != 3 && !talon.getCards().isEmpty()) {
			final PileLayout s = talon.state;
			// The bitmap is centred on the origin first, so it turns about its own middle.
			matrix.setTranslate(-handBitmaps[t].getWidth() * 0.5f, -handBitmaps[t].getHeight() * 0.5f);
			matrix.postRotate(s.angle);
			if (viewMode == 1) matrix.postTranslate(s.baseX, s.baseY);
			else matrix.postTranslate(centerX, centerY);
			canvas.drawBitmap(handBitmaps[t], matrix, plainPaint);
		}

		// names, scores and what they lack
		for (int i = 0; i < players.length; i++) {
			final Bitmap label = avatarBitmaps[i];
			// A seat without a label yet is skipped.
			if (label == null) continue;
			final RectF b = players[i].state.bounds;
			final float x, y;
			if (players[i].state.angle == 0) {
				// beside the hand where there is room, else above it
				final boolean beside = b.left - label.getWidth() - cardOverlap >= labelX;
				x = beside ? b.left - label.getWidth() - cardOverlap : centerX - label.getWidth() * 0.5f;
				y = beside ? b.centerY() - label.getHeight() * 0.5f : b.top - label.getHeight();
			}
			else {
				// Left seats get the label right of the hand, right seats left of it, 2 pixels
				// off.
				x = players[i].state.angle > 0 ? b.right + 2 : b.left - 2 - label.getWidth();
				y = b.top;
			}
			canvas.drawBitmap(label, x, y, null);
			if (showStacks) drawStack(canvas, i, x, y, y + label.getHeight());
			if (showSuitLabels && suitLabels[i] != null) {
				promptPaint.setTextAlign(Paint.Align.LEFT);
				// Drawn left-aligned, then promptPaint goes back to centred, which the other texts
				// drawn with it expect.
				canvas.drawText(suitLabels[i], x, y + label.getHeight() + promptPaint.getTextSize(), promptPaint);
				promptPaint.setTextAlign(Paint.Align.CENTER);
			}
		}

		// the trick, or the past trick in focus
		drawTrick(canvas);

		// Drawn after the trick, so the contract and the panels lie on top of it.
		if (showSeatInfo && seatInfoBitmap != null)
			canvas.drawBitmap(seatInfoBitmap, cardCenterX - seatInfoBitmap.getWidth() * 0.5f, cardCenterY - seatInfoBitmap.getHeight() * 0.5f, null);
		if (showBoard && summaryBitmap != null)
			canvas.drawBitmap(summaryBitmap, summaryX - summaryWidth * 0.5f, summaryY - summaryHeight * 0.5f, null);
		if (showInfoPanel) {
			if (discardBitmap != null)
				canvas.drawBitmap(discardBitmap, discardX - discardWidth * 0.5f, cardCenterY - cardHeight * 0.5f, null);
			if (trumpIcon != null)
				canvas.drawBitmap(trumpIcon, kittyX - discardWidth * 0.5f, cardCenterY - cardHeight * 0.5f, null);
		}
		if (infoBitmap != null) canvas.drawBitmap(infoBitmap, labelX, labelY, null);
		if (showMessageBox) drawMessageBox(canvas);
	}

	/** Draws the cards of the current trick (or of the focused past one) before their seats. */
	private void drawTrick(Canvas canvas) {
		final GameState game = this.game;
		List<PlayingCard> trick = game.discardPile;
		// game.partner is taken as the first seat of the live trick; below 0, no trick is drawn.
		int leader = game.partner, winner = selectedCardIndex;
		final int focus = focusIndex;
		// A focus outside the history is ignored and the live trick is drawn.
		if (focus >= 0 && focus < game.trickHistory.size()) {
			canvas.drawPaint(fadePaint);
			trick = game.trickHistory.get(focus);
			// Each past trick packs leader << 7 | winner into one int: 257 means leader 2, winner
			// 1.
			final int code = game.currentTrick.get(focus);
			leader = code >> 7;
			winner = code & 0x7f;
			promptPaint.setColor(promptColor);
			canvas.drawText((focus + 1) + " / " + game.trickHistory.size(), centerX, centerY - cardHeight, promptPaint);
		}
		if (leader < 0) return;
		final GameHand[] players = game.players;
		// Seats follow the leader and wrap: leader 2 of 3 gives seats 2, 0, 1.
		for (int k = 0; k < DeckConstants.trickSize; k++) {
			final int seat = (leader + k) % players.length;
			final PileLayout l = players[seat].state;
			matrix.setTranslate(-cardWidth * 0.5f, -cardHeight * 0.5f);
			matrix.postRotate(l.angle);
			matrix.postTranslate(l.startX, l.startY);
			// Cards played so far; the remaining slots show outlines, but not for a past trick.
			if (k < trick.size()) {
				final Bitmap face = cardImages.getCard(trick.get(k));
				if (face != null) canvas.drawBitmap(face, matrix, seat == winner ? highlightPaint : null);
			}
			else if (showEmptySlots && focus < 0) {
				tmpRect.set(0, 0, cardWidth, cardHeight);
				matrix.mapRect(tmpRect);
				outlinePaint.setColor(placeholderLightColor);
				outlinePaint.setStrokeWidth(Math.max(1f, cardWidth * 0.04f));
				canvas.drawRoundRect(tmpRect, cardWidth * 0.1f, cardWidth * 0.1f, outlinePaint);
			}
		}
	}

	/** Draws the tricks the seat took in this deal as a stack of small backs at x, above the label (top) for the bottom seat, below it (bottom) for the others. */
	private void drawStack(Canvas canvas, int seat, float x, float top, float bottom) {
		// Tricks taken are counted from the winners in the low 7 bits of currentTrick.
		int taken = 0;
		for (int code : game.currentTrick)
			if ((code & 0x7f) == seat) taken++;
		if (taken <= 0) return;
		// More tricks than stackBitmaps holds show as the largest stack; k is 0-based, so the
		// stack has k + 1 backs.
		final int k = Math.min(taken, stackBitmaps.length) - 1;
		if (stackBitmaps[k] == null) {
			// A third of a card, and at least 1 pixel, since createScaledBitmap refuses 0.
			final Bitmap small = Bitmap.createScaledBitmap(cardBack, Math.max(1, cardWidth / 3), Math.max(1, cardHeight / 3), true);
			final Bitmap[] backs = new Bitmap[k + 1];
			java.util.Arrays.fill(backs, small);
			stackBitmaps[k] = stackBitmaps(backs, DEFAULT_CONFIG, cardWidth * 0.06f);
			// The backs were drawn into the stack bitmap, so the scaled one can be freed.
			small.recycle();
		}
		// the bottom seat's stack stands above its label, where the table still shows it; the others' below
		if (game.players[seat].state.angle == 0)
			canvas.drawBitmap(stackBitmaps[k], x, top - stackBitmaps[k].getHeight(), null);
		else
			canvas.drawBitmap(stackBitmaps[k], x, bottom + (showSuitLabels ? promptPaint.getTextSize() * 1.3f : 0), null);
	}

	/** Draws the hint of the contract in a box in the middle of the table. */
	private void drawMessageBox(Canvas canvas) {
		final Contract contract = game.pendingEvent;
		// Without a contract, the phase's hint is shown; a resource of 0 means there is nothing to
		// show.
		final int textRes = contract == null ? game.phase.labelRes : contract.gameType.getDescrResId();
		if (textRes == 0) return;
		final String text = resources.getString(textRes);
		// The box is half the board wide, since centerX is half the width.
		final int width = Math.round(centerX);
		titlePaint.setColor(Color.WHITE);
		final StaticLayout layout = CompatHelper.createStaticLayout(text, titlePaint, width, Layout.Alignment.ALIGN_CENTER, 1f, false);
		final float left = centerX - width * 0.5f, top = centerY - layout.getHeight() * 0.5f;
		// 8 pixels of padding around the text.
		tmpRect.set(left - 8, top - 8, left + width + 8, top + layout.getHeight() + 8);
		fillPaint.setColor(0xcc000000);
		canvas.drawRoundRect(tmpRect, 8, 8, fillPaint);
		canvas.save();
		canvas.translate(left, top);
		layout.draw(canvas);
		canvas.restore();
	}

	/**
	 * Draws the zone's row of cards into a bitmap of its layout's area, reusing the old one when
	 * the size fits. Cards lie lift pixels low, the selected one at the top; the card at the
	 * zone's focus (moving away) is left out; cards the filter refuses are dimmed.
	 */
	private Bitmap buildPile(Bitmap old, CardZone zone, int lift, CardFilter filter) {
		final PileLayout l = zone.state;
		// At least 1 pixel wide, since createBitmap refuses 0; the height leaves lift pixels of
		// room for the raised card.
		final int w = Math.max(1, l.areaWidth), h = cardHeight + lift;
		Bitmap bitmap = old;
		// Reused while the size fits, which saves an allocation per redraw; it is then cleared, as
		// the old pixels remain.
		if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
			recycleBitmap(old);
			bitmap = Bitmap.createBitmap(w, h, DEFAULT_CONFIG);
		}
		else bitmap.eraseColor(Color.TRANSPARENT);
		// Cleared here, so drawBoard rebuilds the bitmap only after the next change.
		zone.changed = false;
		final ArrayList cards = zone.getCards();
		final int n = cards.size();
		if (n == 0) return bitmap;
		final Canvas canvas = new Canvas(bitmap);
		final PointF pos = l.computePosition(n, PileLayout.countRuns(n - 1, cards));
		final boolean faceUp = zone.isActive();
		final int selected = zone.getIndex(), hidden = zone instanceof GameHand ? ((GameHand) zone).focusIndex : -1;
		int lastSuit = -1, run = 0;
		for (int i = 0; i < n; i++) {
			final PlayingCard card = (PlayingCard) cards.get(i);
			// A null slot is skipped without counting as a suit change.
			if (card == null) continue;
			if (card.getSuitIndex() != lastSuit) {
				lastSuit = card.getSuitIndex();
				run++;
			}
			// The hidden card has already advanced run above, so the cards after it keep their
			// places.
			if (i == hidden) continue;
			// For pos.x 10, pos.y 40 and overlap 20, card i = 3 in the second run lies at 10 + 120
			// + 20 = 150.
			final float x = pos.x + pos.y * i + l.overlap * (run - 1);
			final Bitmap b = faceUp ? cardImages.getCard(card) : cardBack;
			// The selected card sits at y 0 and the others lift pixels lower; the talon uses a
			// lift of 0. Only face-up cards are dimmed.
			if (b != null) canvas.drawBitmap(b, x, i == selected ? 0 : lift, faceUp && filter != null && !filter.accepts(card) ? dimPaint : null);
		}
		return bitmap;
	}

	/** Marks the seat whose turn it is (the leader, or in play the seat to play). */
	public final synchronized void updateHighlightBorder() {
		final int seat = game.phase == GamePhase.PLAY ? game.dealer : game.leader;
		// Empty before the first layout (no bounds) or when no seat is to act.
		if (seat < 0 || game.players[seat].state.bounds == null) highlightBorder.setEmpty();
		else {
			highlightBorder.set(game.players[seat].state.bounds);
			// Reaches half the overlap beyond the row on every side.
			highlightBorder.inset(-cardOverlap * 0.5f, -cardOverlap * 0.5f);
		}
	}

	/** Draws the menu button, with the number of the round and deal. */
	public final synchronized void updateInfoBitmap() {
		// Half a card, and at least 24 pixels.
		final int size = Math.max(24, Math.round(cardHeight * 0.5f));
		recycleBitmap(infoBitmap);
		infoBitmap = Bitmap.createBitmap(size, size, DEFAULT_CONFIG);
		final Canvas canvas = new Canvas(infoBitmap);
		fillPaint.setColor(placeholderLightColor);
		tmpRect.set(0, 0, size, size);
		canvas.drawRoundRect(tmpRect, size * 0.2f, size * 0.2f, fillPaint);
		fillPaint.setColor(placeholderColor);
		// Three bars at 22%, 44% and 66% of the height, each 10% high.
		for (int i = 1; i <= 3; i++)
			canvas.drawRect(size * 0.2f, size * (0.22f * i), size * 0.8f, size * (0.22f * i + 0.1f), fillPaint);
		if (game.roundIndex >= 0) {
			dealNumberPaint.setTextSize(size * 0.4f);
			dealNumberPaint.setTextAlign(Paint.Align.RIGHT);
			// Shown 1-based, so round 0, deal 2 reads "1.3"; a dealIndex below 0 shows as 1.
			canvas.drawText((game.roundIndex + 1) + "." + (Math.max(0, game.dealIndex) + 1), size - 2, size - 3, dealNumberPaint);
		}
	}

	/** Draws the send-text button of a network game with the count of new messages. */
	public final synchronized void updateDiscardBitmap() {
		recycleBitmap(discardBitmap);
		// At least 1 by 1, in case the layout has not set the sizes yet.
		discardBitmap = Bitmap.createBitmap(Math.max(1, discardWidth), Math.max(1, cardHeight), DEFAULT_CONFIG);
		final Canvas canvas = new Canvas(discardBitmap);
		tmpRect.set(0, 0, discardWidth, cardHeight);
		canvas.drawRoundRect(tmpRect, discardWidth * 0.1f, discardWidth * 0.1f, placeholderPaint);
		// Nothing is written when the count is 0 or less.
		if (game.bonus > 0) {
			promptPaint.setColor(promptColor);
			canvas.drawText(String.valueOf(game.bonus), discardWidth * 0.5f, cardHeight * 0.5f, promptPaint);
		}
	}

	/** Draws each seat's label: the name, the rubber score and, in a deal, the points taken. */
	public final synchronized void drawScoreBitmaps() {
		final GameHand[] players = game.players;
		final float size = labelPaint.getTextSize();
		for (int i = 0; i < players.length; i++) {
			final PlayerScore score = players[i].score;
			// Net score, awards less penalties; a negative total is drawn in the penalty colour.
			final int total = score.getAwardTotal() - score.getPenaltyTotal();
			String line = String.valueOf(total);
			// The deal's points are added only while there is a contract and the trick count is 0
			// or more.
			if (game.pendingEvent != null && game.trickCount >= 0) line += "  (" + score.getUnits() + ")";
			// seatNames, when set, replace the scores' own names.
			final String name = seatNames == null ? score.name : seatNames[i];
			// The wider of the two lines, plus one text size of padding.
			final int width = Math.round(Math.max(labelPaint.measureText(name), labelPaint.measureText(line)) + size);
			recycleBitmap(avatarBitmaps[i]);
			// Two lines, with baselines at 1.1 and 2.3 text sizes, in a bitmap 2.6 text sizes
			// high.
			final Bitmap label = avatarBitmaps[i] = Bitmap.createBitmap(width, Math.round(size * 2.6f), DEFAULT_CONFIG);
			final Canvas canvas = new Canvas(label);
			labelPaint.setColor(Color.WHITE);
			canvas.drawText(name, width * 0.5f, size * 1.1f, labelPaint);
			labelPaint.setColor(total < 0 ? penaltyColor : awardColor);
			canvas.drawText(line, width * 0.5f, size * 2.3f, labelPaint);
		}
	}

	/** Shows the points taken in this deal in the seat labels. */
	public final void drawScoreGauge() {
		drawScoreBitmaps();
	}

	/** Shows the contract: its icon and title. */
	public final synchronized void updateSeatInfo(Contract contract) {
		recycleBitmap(seatInfoBitmap);
		seatInfoBitmap = null;
		// Before the first layout cardHeight is 0, and no bitmap of that size could be made.
		if (contract == null || cardHeight <= 0) return;
		final String title = String.valueOf(contract.getDescription(resources));
		titlePaint.setColor(contract.gameType.isBaseGame() ? penaltyColor : awardColor);
		final int icon = Math.round(cardHeight * 0.6f);
		final int width = Math.round(icon + titlePaint.measureText(title) + 6);
		seatInfoBitmap = Bitmap.createBitmap(width, icon, DEFAULT_CONFIG);
		final Canvas canvas = new Canvas(seatInfoBitmap);
		final Bitmap iconBitmap = drawIcon(contract.getBaseScore(), icon, contract.gameType.isBaseGame());
		canvas.drawBitmap(iconBitmap, 0, 0, null);
		// The icon has been copied into seatInfoBitmap, so it is freed at once.
		iconBitmap.recycle();
		// The baseline lies 0.35 text sizes below the icon's middle, which centres the text on it.
		canvas.drawText(title, icon + 4, icon * 0.5f + titlePaint.getTextSize() * 0.35f, titlePaint);
	}

	/** Shows the contract's badge again after it changed (a bonus was claimed). */
	public final void updatePlayerBadge(Contract contract) {
		updateSeatInfo(contract);
	}

	/** Lists for each seat the suits it is known to lack. */
	public final synchronized void drawTrickLabels() {
		final GameHand[] players = game.players;
		for (int i = 0; i < players.length; i++) {
			final StringBuilder sb = new StringBuilder();
			for (Object suit : players[i].suitsTaken)
				sb.append(((Suit) suit).sign);
			suitLabels[i] = sb.toString();
		}
	}

	/** Draws the summary of the ranks of each suit: one row a suit, one cell a rank. */
	public final synchronized void drawSuitSummary() {
		final Canvas canvas = newSummary();
		// One row per suit and one cell per rank: a summary 320 wide gives cells 40 wide for 8
		// ranks.
		final float cw = summaryWidth / (float) DeckConstants.rankCount, rh = summaryHeight / (float) DeckConstants.suitCount;
		final boolean fourColours = game.options.hiSuits.getBooleanValue();
		for (int s = 0; s < DeckConstants.suitCount; s++) {
			// Forced opaque, whatever alpha the suit colour has.
			fillPaint.setColor(Suit.ofIndex(s).getColor(fourColours) | 0xff000000);
			for (com.calnozo.kingsolo.data.Rank rank : game.rankLists[s]) {
				// The column is the rank's ordinal, so a rank missing from the list leaves its
				// cell empty.
				final int r = rank.ordinal();
				canvas.drawRect(r * cw + 1, s * rh + 1, (r + 1) * cw - 1, (s + 1) * rh - 1, fillPaint);
			}
		}
	}

	/** Draws the tricks of the deal as a grid, the given one (or none, -1) marked. */
	public final synchronized void drawTrickGrid(int current) {
		final Canvas canvas = newSummary();
		final int count = DeckConstants.cardsPerPlayer, played = game.trickHistory.size();
		// Two rows of count / 2 = 5 cells for the 10 tricks.
		final float cw = summaryWidth / (float) (count / 2), rh = summaryHeight * 0.5f;
		for (int i = 0; i < count; i++) {
			// The marked trick wins over the played ones, which win over the rest.
			fillPaint.setColor(i == current ? promptColor : i < played ? awardColor : placeholderLightColor);
			// Trick i sits in row i / 5 and column i % 5, so trick 7 is in row 1, column 2.
			final float x = (i % (count / 2)) * cw, y = (i / (count / 2)) * rh;
			canvas.drawRect(x + 1, y + 1, x + cw - 1, y + rh - 1, fillPaint);
		}
	}

	private Canvas newSummary() {
		// Reused while its size fits, and erased to the placeholder colour on each call.
		if (summaryBitmap == null || summaryBitmap.getWidth() != summaryWidth || summaryBitmap.getHeight() != summaryHeight) {
			recycleBitmap(summaryBitmap);
			summaryBitmap = Bitmap.createBitmap(Math.max(1, summaryWidth), Math.max(1, summaryHeight), DEFAULT_CONFIG);
		}
		summaryBitmap.eraseColor(placeholderColor);
		return new Canvas(summaryBitmap);
	}

	//###########################################################################
	// Icons

	/** The icon of a game type for the pickers, framed in the penalty or award colour. */
	public final Bitmap createIconBitmap(int iconRes, boolean baseGame) {
		// 0.7 of a card, and at least 32 pixels.
		return drawIcon(iconRes, Math.max(32, Math.round(cardHeight * 0.7f)), baseGame);
	}

	/** The badge of a suit (suitCount: no trump), plain or misère, for the trump picker. */
	public final Bitmap createPlayerBadge(int suit, boolean misere, boolean baseGame) {
		// suit may be suitCount (no trump), so both arrays need suitCount + 1 entries.
		return createIconBitmap((misere ? SuitContract.misereIconIds : SuitContract.awardIconIds)[suit], baseGame);
	}

	private Bitmap drawIcon(int iconRes, int size, boolean baseGame) {
		final Bitmap bitmap = Bitmap.createBitmap(size, size, DEFAULT_CONFIG);
		final Canvas canvas = new Canvas(bitmap);
		fillPaint.setColor(baseGame ? penaltyColor : awardColor);
		// A disc in the frame colour, with the drawable inset 12% on each side over it; without a
		// drawable only the disc shows.
		canvas.drawCircle(size * 0.5f, size * 0.5f, size * 0.5f, fillPaint);
		final Drawable drawable = CompatHelper.loadDrawable(resources, iconRes);
		if (drawable != null) {
			final int inset = Math.round(size * 0.12f);
			drawable.setBounds(inset, inset, size - inset, size - inset);
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/** Lays the images side by side, each spacing pixels after the one before. */
	public final Bitmap stackBitmaps(Bitmap[] images, Bitmap.Config config, float spacing) {
		// images must hold at least one bitmap. The width is the last image plus all the steps:
		// two backs 150 wide, 37.5 apart, give 188.
		int height = 0;
		for (Bitmap b : images) height = Math.max(height, b.getHeight());
		final Bitmap result = Bitmap.createBitmap(Math.round(images[images.length - 1].getWidth() + spacing * (images.length - 1)), height, config);
		final Canvas canvas = new Canvas(result);
		for (int i = 0; i < images.length; i++)
			canvas.drawBitmap(images[i], spacing * i, 0, null);
		return result;
	}

	//###########################################################################
	// Focus on past tricks

	public final synchronized boolean hasFocus() {
		return focusIndex >= 0;
	}

	/** Moves the focus by step tricks; false when there is no such trick. */
	public final synchronized boolean moveFocus(int step) {
		final int next = focusIndex + step;
		// Only an existing focus moves; a step outside the history is refused, and the focus
		// stays.
		if (focusIndex < 0 || next < 0 || next >= game.trickHistory.size()) return false;
		focusIndex = next;
		return true;
	}

	/** Whether a card is moving, during which touches do not pick cards. */
	public final synchronized boolean isLocked() {
		// Any value from 0 counts as moving; animateMove leaves -1 when it ends.
		return animProgress >= 0;
	}

	/** Whether the voice button of a network game is shown. */
	public final synchronized boolean canSelectCards() {
		return showInfoPanel && trumpIcon != null;
	}

	/** Whether the panel of a network game (send text, voice) is shown. */
	public final synchronized boolean isShowingInfo() {
		return showInfoPanel;
	}

	//###########################################################################
	// Animation

	public final PointF getCenterPoint() {
		return new PointF(centerX, centerY);
	}

	/** Whether the board still has the given centre, i.e. was not laid out anew. */
	public final boolean isAtPoint(PointF point) {
		// An exact float compare is enough, since the centre changes only when layoutBoard sets
		// new values.
		return point.x == centerX && point.y == centerY;
	}

	/** Turns the talon towards the seat at the given angle. */
	public final void setBoardAngle(float angle) {
		// Only sets the angle; drawBoard turns the talon by it on the next draw.
		game.scoreboard.state.angle = angle;
	}

	/**
	 * Moves bitmap a (turning into b, by frameKind: 1 plain, 2 flip, 3 cross-fade) from x0, y0 to
	 * x1, y1 while turning from ang0 to ang1, at the 1-based speed, in frames of 50 ms on the
	 * calling (round) thread. Stops early when the board is laid out anew or the game stops.
	 */
	public final void animateMove(int frameKind, int speed, Bitmap a, Bitmap b, int w, float x0, float y0, float x1, float y1, float ang0, float ang1) {
		// a's height is used for both bitmaps.
		final CardFrame frame = CardFrame.create(frameKind, a, b, w, a.getHeight());
		// The speed is 1-based and the offsets are 0-based; there is at least one frame, so the
		// card always reaches its end.
		final int frames = Math.max(1, frame.setMotion(fanOffsets[MenuUtils.toZeroBased(speed)], x0, y0, x1, y1, ang0, ang1));
		// Captured so that a new layout, which moves the centre, stops the move.
		final PointF center = getCenterPoint();
		final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		float previous = 0;
		for (int i = 1; i <= frames && isAtPoint(center) && !controller.isStopPending(); i++) {
			final long start = SystemClock.uptimeMillis();
			// Eased progress, slow at both ends and 0.5 at the middle frame.
			final float f = interpolator.getInterpolation(i / (float) frames);
			// The lock is held only while a frame is drawn, so other threads can update the
			// renderer between frames.
			synchronized (this) {
				animProgress = f;
				final Canvas canvas = boardView.getIdleCanvas();
				// With no idle buffer, the animation stops.
				if (canvas == null) break;
				drawBoard(canvas);
				frame.draw(canvas, f, previous);
				boardView.swapBuffers();
			}
			previous = f;
			// Asks for the rest of the 50 ms frame: a frame drawn in 12 ms waits 38 ms more.
			controller.scheduleDelayedMessage((int) (start + 50 - SystemClock.uptimeMillis()));
		}
		synchronized (this) {
			// Always reset, also after a stop or an early break, so touches pick cards again.
			animProgress = -1;
		}
	}

	/** Frees the bitmaps the renderer made. */
	public final synchronized void recycleBitmaps() {
		for (Bitmap b : handBitmaps) recycleBitmap(b);
		for (Bitmap b : avatarBitmaps) recycleBitmap(b);
		if (stackBitmaps != null) for (Bitmap b : stackBitmaps) recycleBitmap(b);
		recycleBitmap(infoBitmap);
		recycleBitmap(cardBack);
		recycleBitmap(doubleCardBack);
		recycleBitmap(trumpIcon);
		recycleBitmap(seatInfoBitmap);
		recycleBitmap(summaryBitmap);
		recycleBitmap(discardBitmap);
		recycleBitmap(boardTexture);
	}
}
