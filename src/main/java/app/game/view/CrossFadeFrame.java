/*
 * Draws a card that fades into nextBitmap while it moves, with the interpolator easing the fade.
 */
package app.game.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

public final class CrossFadeFrame extends CardFrame
{
	public Bitmap nextBitmap;
	public DecelerateInterpolator interpolator;
	public Paint paint;

	public CrossFadeFrame(Bitmap curBitmap, float width, float height) {
		super(curBitmap, width, height);
	}

	@Override
	public final void draw(Canvas canvas, float time, float timeMap) {
		advance(time, timeMap);
		// At time 0 alpha is 0, so only the old card shows; the two opacities add to 255, and a
		// layer at zero opacity is not drawn.
		int alpha = (int)(255 * interpolator.getInterpolation(time));
		Paint paint = this.paint;
		Bitmap bitmap = this.bitmap;
		if (bitmap != null && alpha < 255) {
			paint.setAlpha(255 - alpha);
			canvas.drawBitmap(bitmap, matrix, paint);
		}

		bitmap = nextBitmap;
		if (bitmap != null && alpha > 0) {
			paint.setAlpha(alpha);
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}
}
