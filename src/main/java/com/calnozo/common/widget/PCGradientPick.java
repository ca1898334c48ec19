/*
 * Brightness slider for a fixed hue and saturation. setColor splits a colour into those two, plus
 * a handle position equal to its value, and the bitmap shows a gradient from value 0 to value 1.
 * The gradient runs along x when vertical is true, which is whenever the view is at least as wide
 * as it is tall, and along y otherwise. Touch and D-pad input move the handle and pass the colour,
 * rebuilt with the new value, to the listener.
 */
package com.calnozo.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.anim.ColourLogListener;

import app.game.toast.ColorChangeListener;

public class PCGradientPick extends View {
	public static final int FOCUS_COLOR = Color.rgb(136, 0, 136);

	public boolean measured = false;
	/**
	 * Keeps the hue and saturation from setColor; entry 2 is overwritten before each conversion.
	 * Before any setColor call, all three entries are 0.
	 */
	public final float[] hsv = new float[3];
	public float position;
	public int startColor, endColor;
	public Bitmap gradientBitmap;
	public final Paint strokePaint = new Paint();
	public boolean vertical;
	public float handleRadius;
	public int inset;
	public ColorChangeListener colorListener;

	public PCGradientPick(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setColor(0xff888888);
	}

	/**
	 * A colour with value 0.4 puts the handle at 0.4. The gradient ends have the same hue and
	 * saturation at value 0 and value 1, and the strip is repainted only when a bitmap already
	 * exists.
	 */
	public void setColor(final int color) {
		Color.colorToHSV(color, this.hsv);
		this.position = this.hsv[2];
		this.hsv[2] = 0.0f;
		this.startColor = Color.HSVToColor(this.hsv);
		this.hsv[2] = 1.0f;
		this.endColor = Color.HSVToColor(this.hsv);
		if (this.gradientBitmap != null) drawGradient();
	}

	public void setOnColorChangeListener(final ColorChangeListener listener) {
		this.colorListener = listener;
	}

	/**
	 * Paints the gradient strip inset at both ends of the run, so the handle ring stays inside the
	 * bitmap, and fills the full cross-axis. Example: a 300 by 60 bitmap with inset 11 gets a
	 * gradient from x 11 to x 289 along y 30, and the rectangle from x 11 to 289 and y 0 to 60 is
	 * filled.
	 */
	public final void drawGradient() {
		int width = this.gradientBitmap.getWidth(), height = this.gradientBitmap.getHeight();
		int x0 = 0, y0, x1, y1, left, top;
		if ((this.vertical)) {
			left = this.inset;
			x1 = width - (left << 1);
			y0 = height >>> 1;
			y1 = y0;
			top = 0;
			width = x1;
		} else {
			top = this.inset;
			y1 = height - (top << 1);
			x0 = width >>> 1;
			left = 0;
			height = y1;
			x1 = x0;
			y0 = 0;
		}
		final Paint paint = new Paint();
		paint.setShader(new LinearGradient(left + x0, top + y0, left + x1, top + y1, this.startColor, this.endColor, Shader.TileMode.CLAMP));
		// use an inner canvas
		final Canvas canvas = new Canvas(this.gradientBitmap);
		canvas.drawRect(left, top, left + width, top + height, paint);
	}

	public final void moveHandle(final float delta) {
		final float position = this.position + delta;
		// Steps that would leave the range 0 to 1 are dropped rather than clamped; the listener
		// gets the hue and saturation from setColor with the new value.
		if (position < 0.0f || position > 1.0f) return;
		this.position = position;
		invalidate();
		if (this.colorListener != null) {
			this.hsv[2] = position;
			final int color = Color.HSVToColor(this.hsv);
			((ColourLogListener) this.colorListener).onColourChanged(this, color);
		}
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (this.gradientBitmap != null) {
			canvas.drawBitmap(this.gradientBitmap, 0.0f, 0.0f, null);
			final float position = this.position;
			final int width = this.gradientBitmap.getWidth(), height = this.gradientBitmap.getHeight();
			final float x, y;
			if (this.vertical) {
				// Maps the position back to pixels along the run: with width 300 and inset 11,
				// position 0.5 gives x = 11 + 0.5 * 278 = 150.
				x = this.inset + (position * (width - (this.inset << 1)));
				y = height * 0.5f;
			} else {
				x = width * 0.5f;
				y = this.inset + (position * (height - (this.inset << 1)));
			}
			final PointF handle = new PointF(x, y);
			canvas.drawCircle(handle.x, handle.y, this.handleRadius, this.strokePaint);
		}
	}

	@Override
	public final void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
		this.strokePaint.setColor(focused ? FOCUS_COLOR : 0xff888888);
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent ignore) {
		// When vertical, only left and right move the handle, and up and down go to the
		// superclass; otherwise up lowers the position and down raises it. Each step is 0.005.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (this.vertical) moveHandle(0.005f);
				else return super.onKeyDown(keyCode, ignore);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (this.vertical) moveHandle(-0.005f);
				else return super.onKeyDown(keyCode, ignore);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (this.vertical) return super.onKeyDown(keyCode, ignore);
				moveHandle(-0.005f);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (this.vertical) return super.onKeyDown(keyCode, ignore);
				moveHandle(0.005f);
				break;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_TAB: {
				final int focusId = this.vertical ? getNextFocusDownId() : getNextFocusRightId();
				if (focusId != View.NO_ID) {
					final View nextField = ((Activity) getContext()).findViewById(focusId);
					if (nextField != null) nextField.requestFocus(this.vertical ? View.FOCUS_DOWN : View.FOCUS_RIGHT);
				}
				break;
			}
			default:
				return super.onKeyDown(keyCode, ignore);
		}
		return true;
	}

	@Override
	public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.measured = true;
	}

	@Override
	public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (this.measured && w != 0 && h != 0) {
			setOnTouchListener(null);
			final int vw = View.MeasureSpec.getSize(w), vh = View.MeasureSpec.getSize(h);
			this.vertical = vw >= vh;
			// Set stroke width and radii
			final float weight = Math.max((this.vertical ? vw : vh) * 0.015f, 2.0f);
			this.strokePaint.setStrokeWidth(weight);
			this.inset = Math.round(weight + (this.handleRadius = weight * 1.5f));
			// Draw gradient
			if (this.gradientBitmap != null) this.gradientBitmap.recycle();
			// The bitmap covers the whole view, and the old one is recycled first; only the inset
			// strip is painted.
			this.gradientBitmap = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);
			drawGradient();
		}
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				final float x = event.getX(), y = event.getY(), position;
				if (this.vertical) {
					final int width = this.gradientBitmap.getWidth();
					// Inverse of the drawing map: x 150 on a 300-wide bitmap with inset 11 gives
					// (150 - 11) / 278 = 0.5.
					position = (x - this.inset) / (width - (this.inset << 1));
				} else {
					final int height = this.gradientBitmap.getHeight();
					position = (y - this.inset) / (height - (this.inset << 1));
				}
				// Touches past either end are consumed but ignored; events other than down and
				// move return false.
				if (position < 0.0f || position > 1.0f) return true;
				if (position != this.position) {
					this.position = position;
					invalidate();
					if (this.colorListener != null) {
						this.hsv[2] = position;
						final int color = Color.HSVToColor(this.hsv);
						((ColourLogListener) this.colorListener).onColourChanged(this, color);
					}
				}
				return true;
		}
		return false;
	}
}
