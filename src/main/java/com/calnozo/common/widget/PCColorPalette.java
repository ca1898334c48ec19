/*
 * Colour wheel picker in which the angle around the centre picks hue and the distance from it
 * picks saturation. onSizeChanged paints the wheel once into a bitmap by calling colorAt for every
 * pixel, and onDraw places a ring handle at the point of the current colour. Touch and D-pad input
 * change the colour and pass it to the listener, which is cast to ColourLogListener. The shared
 * hsv array is scratch space for all of these methods.
 */
package com.calnozo.common.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.anim.ColourLogListener;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.game.toast.ColorChangeListener;

public class PCColorPalette extends View {
	/**
	 * Handle ring colour while the view has focus; the ring is grey otherwise.
	 */
	public static final int FOCUS_COLOR = Color.rgb(136, 0, 136);
	/**
	 * Measured dimensions
	 */
	public boolean measured = false;
	public boolean portrait;
	/**
	 * Scratch HSV triple reused by colorAt, shiftColor and onDraw; its value entry starts at 1.
	 */
	public final float[] hsv = new float[]{0.0f, 0.0f, 1.0f};
	public float radius = 0.0f, centerX, centerY;
	public Bitmap wheelBitmap;
	public int color = 0;
	public final Paint strokePaint = new Paint();
	public float handleRadius;
	public ColorChangeListener colorListener;

	public PCColorPalette(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setColor(0xff888888);
	}

	public void setColor(final int color) {
		this.color = color;
	}

	public void setOnColorChangeListener(final ColorChangeListener listener) {
		colorListener = listener;
	}

	/**
	 * If the x and y values define a point in the circle marked-out by this view, this method returns the corresponding colour, with the angle defining the hue and the distance from the centre defining the saturation.
	 */
	public final int colorAt(float x, float y) {
		// Every point gives 0 before the first size change, and so do points on or outside the
		// wheel edge; onTouchEvent treats 0 as no colour. The value component is whatever hsv[2]
		// last held: 1 at first, and later the value of the colour last converted in onDraw or
		// shiftColor. Example with radius 92: x 46 and y 0 give saturation 0.5 and hue 0 + 180 =
		// 180.
		int result = 0;
		if (this.radius > 0.0f) {
			final float dist = CompatHelper.hypot(x, y);
			if (dist == 0.0f) result = Color.WHITE;
			else if (dist < this.radius) {
				this.hsv[1] = dist / this.radius;
				this.hsv[0] = (float) Math.toDegrees(Math.atan2(y, x)) + 180.0f;
				result = Color.HSVToColor(this.hsv);
			}
		}
		return result;
	}

	/**
	 * Shift the colour by two dimensions of the colour model
	 *
	 * @param rDelta
	 * 		Change in the hue (measured in degrees)
	 * @param sDelta
	 * 		Change in the saturation
	 */
	public final void shiftColor(final float rDelta, final float sDelta) {
		boolean isChanged = false;
		int color = this.color;
		Color.colorToHSV(color, this.hsv);
		if (rDelta != 0.0f) {
			float h = this.hsv[0] + rDelta;
			// Hue wraps once at either end, so 359.5 plus 1 becomes 0.5 and 0.5 minus 1 becomes
			// 359.5.
			if (h >= 360.0f) h -= 360.0f;
			else if (h < 0.0f) h += 360.0f;
			this.hsv[0] = h;
			isChanged = true;
		}
		if (sDelta != 0.0f) {
			final float s = this.hsv[1] + sDelta;
			// A saturation step that would leave the range 0 to 1 is dropped rather than clamped,
			// so 0.995 plus 0.01 changes nothing.
			if (s >= 0.0f && s <= 1.0f) {
				this.hsv[1] = s;
				isChanged = true;
			}
		}
		if (isChanged) {
			color = Color.HSVToColor(this.hsv);
			setColor(color);
			invalidate();
			if (this.colorListener != null) ((ColourLogListener) this.colorListener).onColourChanged(this, color);
		}
	}

	@Override
	public final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (this.wheelBitmap != null) {
			canvas.drawBitmap(this.wheelBitmap, 0.0f, 0.0f, null);
			Color.colorToHSV(this.color, this.hsv);
			// The handle position inverts colorAt: the angle is hue minus 180 degrees and the
			// distance is saturation times radius, so a colour with zero saturation sits at the
			// centre.
			float x = this.centerX, y = this.centerY;
			final float r = this.hsv[1] * this.radius;
			if (r > 0.0f) {
				final double a = Math.toRadians(this.hsv[0] - 180.0f);
				x = (float) (Math.cos(a) * r + x);
				y = (float) (Math.sin(a) * r + y);
			}
			final PointF handle = new PointF(x, y);
			canvas.drawCircle(handle.x, handle.y, this.handleRadius, this.strokePaint);
		}
	}

	@Override
	public final void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
		this.strokePaint.setColor(gainFocus ? FOCUS_COLOR : 0xff888888);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent ignore) {
		// D-pad left and right turn the hue by one degree, and up and down change saturation by
		// 0.01. The select-type keys move focus to the next view below in portrait, or to the
		// right otherwise. Other keys go to the superclass.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				shiftColor(1.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				shiftColor(-1.0f, 0.0f);
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				shiftColor(0.0f, 0.01f);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				shiftColor(0.0f, -0.01f);
				break;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_TAB: {
				final int focusId = this.portrait ? getNextFocusDownId() : getNextFocusRightId();
				if (focusId != View.NO_ID) {
					final View nextField = ((Activity) getContext()).findViewById(focusId);
					if (nextField != null) nextField.requestFocus(this.portrait ? View.FOCUS_DOWN : View.FOCUS_RIGHT);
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
		// The result is always square: the smaller of the two offered sizes, but no less than the
		// larger suggested minimum. The spec modes are ignored.
		final int size = Math.max(Math.max(getSuggestedMinimumWidth(), getSuggestedMinimumHeight()), Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec)));
		setMeasuredDimension(size, size);
		this.measured = true;
	}

	@Override
	public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (this.measured && w != 0 && h != 0) {
			// Clearing any touch listener lets touches reach onTouchEvent.
			setOnTouchListener(null);
			// Calculate center for colour wheel
			int length = Math.min(View.MeasureSpec.getSize(w), View.MeasureSpec.getSize(h));
			// An odd side gives the wheel a centre pixel: a 200 by 200 view gives a length of 199
			// and a centre of 99.
			if ((length & 1) == 0) length--;
			this.portrait = DeviceCompat.isPortrait(getResources());
			this.centerX = (this.radius = this.centerY = length >>> 1);
			// Set stroke width and radii
			final float weight = Math.max(this.radius * 0.03f, 2.0f);
			this.strokePaint.setStrokeWidth(weight);
			this.handleRadius = weight * 1.5f;
			// Shrinks the wheel so the handle ring fits inside the bitmap. With a centre of 99,
			// weight is max(2.97, 2) = 2.97 and handleRadius is 4.455, so the radius drops by
			// round(7.425) = 7 to 92.
			this.radius -= Math.round(this.handleRadius + weight);
			// Draw palette
			final int[] data = new int[length * length];
			int p = 0;
			for (int y = 0; y < length; y++) {
				final float dY = y - this.centerY;
				for (int x = 0; x < length; x++, p++) data[p] = colorAt(x - this.centerX, dY);
			}
			if (this.wheelBitmap != null) this.wheelBitmap.recycle();
			this.wheelBitmap = Bitmap.createBitmap(data, length, length, Bitmap.Config.ARGB_8888);
		}
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				final int color = colorAt(event.getX() - this.centerX, event.getY() - this.centerY);
				// Touches outside the wheel, which give 0, and touches that repeat the current
				// colour neither redraw nor notify; both are still consumed.
				if (color != 0 && color != this.color) {
					this.color = color;
					invalidate();
					if (this.colorListener != null) ((ColourLogListener) this.colorListener).onColourChanged(this, color);
				}
				return true;
		}
		return super.onTouchEvent(event);
	}
}
