/*
 * Double-buffered drawing surface. A producer draws into the hidden bitmap from getIdleCanvas and
 * then calls swapBuffers to bring it to the front; onDraw copies the front bitmap to the screen.
 * Both bitmaps are rebuilt at the view's size on each real size change, and while
 * screenSizeChanging is set nothing is drawn or invalidated. A frontIndex of -1 means no buffer
 * has been shown yet.
 */
package com.calnozo.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Method;
import java.util.Arrays;

import app.compat.CompatHelper;

import app.game.toast.ViewCallback;

public class PCBoardView extends View {
	public boolean screenSizeChanging = true;
	public Bitmap[] buffers = null;
	public Canvas[] canvases = null;
	public boolean pendingSwap = true;
	public boolean drawn = true;
	public int frontIndex = -1;
	public boolean measured;
	public ViewCallback onSizeChangeListener;

	public PCBoardView(final Context context) {
		super(context);
	}

	public PCBoardView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangeListener(final ViewCallback callback) {
		onSizeChangeListener = callback;
	}

	public final synchronized boolean isScreenSizeChanging() {
		return screenSizeChanging;
	}

	public synchronized void setScreenSizeChanging(final boolean isChanging) {
		screenSizeChanging = isChanging;
	}

	/**
	 * Reuses existing bitmaps by reconfiguring them to the new size, with
	 * CompatHelper.ensureBitmap as the fallback when the reflective call fails. If either path
	 * throws, the old bitmap is recycled and a fresh ARGB_8888 one is created. New canvases always
	 * wrap the results.
	 */
	public final void allocateBuffers(final int width, final int height) {
		System.gc();
		if (buffers == null) {
			buffers = new Bitmap[2];
			Arrays.fill(buffers, null);
		}
		canvases = new Canvas[2];
		for (int i = 0; i < 2; i++) {
			Bitmap buffer = buffers[i];
			try {
				if (buffer != null) {
					final Bitmap.Config config = Bitmap.Config.ARGB_8888;
					try {
						final Method method = Bitmap.class.getMethod("reconfigure", int.class, int.class, Bitmap.Config.class);
						method.invoke(buffer, width, height, config);
					} catch (final Exception e) {
						buffer = CompatHelper.ensureBitmap(buffer, width, height, config, true);
					}
				} else {
					buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
			} catch (final Exception e1) {
				if (buffer != null) buffer.recycle();
				System.gc();
				buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			buffers[i] = buffer;
			canvases[i] = new Canvas(buffer);
		}
		frontIndex = -1;
	}

	/**
	 * Promotes the idle buffer only after getIdleCanvas has handed it out; starting from -1 the
	 * front becomes 0, then 1, then 0 and so on. postInvalidate lets this run off the UI thread.
	 */
	public final synchronized void swapBuffers() {
		if (pendingSwap) {
			frontIndex = frontIndex < 0 ? 0 : 1 ^ frontIndex;
			pendingSwap = false;
		}
		if (!isScreenSizeChanging()) postInvalidate();
	}

	@Override
	public final void finalize() throws Throwable {
		super.finalize();
	}

	public synchronized Canvas getIdleCanvas() {
		if (canvases == null) return null;
		// Gives the buffer that is not in front, or buffer 0 before the first swap.
		final int x = frontIndex >= 0 ? 1 ^ frontIndex : 0;
		pendingSwap = true;
		return canvases[x];
	}

	@Override
	public final synchronized void onDraw(final Canvas canvas) {
		if (buffers == null) return;
		drawn = true;
		if (!isScreenSizeChanging() && frontIndex >= 0) canvas.drawBitmap(buffers[frontIndex], 0.0f, 0.0f, null);
	}

	@Override
	public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measured = true;
	}

	@Override
	public final synchronized void onSizeChanged(final int neww, final int newh, final int oldw, final int oldh) {
		super.onSizeChanged(neww, newh, oldw, oldh);
		// Skipped before the first measure, for zero sizes and when the size did not change. With
		// a listener set, the flag stays raised after this method until something clears it.
		if (measured && neww > 0 && newh > 0 && (neww != oldw || newh != oldh)) {
			setScreenSizeChanging(true);
			allocateBuffers(neww, newh);
			frontIndex = -1;
			if (onSizeChangeListener == null) setScreenSizeChanging(false);
			else onSizeChangeListener.accept(this, neww, newh);
		}
	}
}
