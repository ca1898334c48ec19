/*
 * Draws a card that turns about its vertical axis while it moves, showing bitmap for the first
 * half and backBitmap for the second.
 */
package app.game.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

public final class FlipFrame extends CardFrame
{
	public Bitmap backBitmap;
	public float[] srcPoints;
	public float[] dstPoints;
	public Matrix polyMatrix;

	@Override
	public int setMotion (float timeMap, float startX, float startY, float endX, float endY, float startAngle, float endAngle) {
		int time = super.setMotion(timeMap, startX, startY, endX, endY, startAngle, endAngle);
		float h = height, w = width;
		srcPoints = new float[] {0, 0, w, 0, 0, h, w, h};
		dstPoints = new float[8];
		polyMatrix = new Matrix();
		// Setting the low bit keeps the returned time odd and never zero.
		return (time | 0x1);
	}

	public FlipFrame(Bitmap curBitmap, float width, float height) {
		super(curBitmap, width, height);
	}

	@Override
	public final void draw(Canvas canvas, float time, float timeMap) {
		advance(time, timeMap);
		// cos narrows the card from full width at time 0 to a line at 0.5, then widens it again;
		// sin tilts the top and bottom edges by up to a quarter of half the width, in the
		// rotation's direction, for a perspective look.
		double theta = (time * Math.PI);
		float sn = (float)Math.sin(theta);
		if (angle > 0.0f)
			sn = -sn;
		float cs = (float)Math.cos(theta) * halfWidth;
		sn = 0.25f * halfWidth * sn;

		float tx0 = halfWidth - cs, tx1 = halfWidth + cs;
		float bx0 = tx0, bx1 = tx1;
		float ty0 = -sn, ty1 = sn, by0 = height + sn, by1 = height - sn;
		float[] dst = dstPoints;
		dst[0] = tx0;
		dst[1] = ty0;
		dst[2] = tx1;
		dst[3] = ty1;
		dst[4] = bx0;
		dst[5] = by0;
		dst[6] = bx1;
		dst[7] = by1;
		polyMatrix.setPolyToPoly(srcPoints, 0, dst, 0, 4);

		Bitmap bitmap;
		if (theta < Math.PI / 2) {
			bitmap = this.bitmap;
		} else {
			// mirror
			polyMatrix.preScale(-1f, 1.0f, halfWidth, 0);
			bitmap = backBitmap;
		}

		// Card-local perspective comes first, then the shared move and turn.
		polyMatrix.postConcat(matrix);
		canvas.drawBitmap(bitmap, polyMatrix, null);
	}
}
