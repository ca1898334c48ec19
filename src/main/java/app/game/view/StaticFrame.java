/*
 * Draws the same card at each step of its move and turn, with no change of face.
 */
package app.game.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class StaticFrame extends CardFrame
{
	public StaticFrame(Bitmap bitmap, float width, float height) {
		super(bitmap, width, height);
	}

	@Override
	public final void draw(Canvas canvas, float time, float timeMap) {
		advance(time, timeMap);
		canvas.drawBitmap(bitmap, matrix, null);
	}
}
