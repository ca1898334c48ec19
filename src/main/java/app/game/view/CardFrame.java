/*
 * Animates one card bitmap from a start pose to an end pose with a Matrix, and leaves drawing each
 * frame to a subclass. create picks a static, flip or cross-fade frame from a menu option.
 * setMotion must run before the first draw, since it builds the matrix, and each draw calls
 * advance to move that matrix on.
 */
package app.game.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

import app.compat.CompatHelper;
import app.game.util.MenuUtils;

public abstract class CardFrame
{
    public final Bitmap bitmap;
    public final float width;
    public final float height;
    public final float halfWidth;
    public final float halfHeight;
    
    public float dx;
    public float dy;
    public float angle;
    public Matrix matrix;

    public CardFrame(Bitmap bitmap, float width, float height) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.halfWidth = width * 0.5f;
        this.halfHeight = height * 0.5f;
    }

    /**
     * Zero-based option 0 draws only the current card, 1 flips to newCard, and 2 or any other
     * value cross-fades to it.
     */
    public static CardFrame create(int cardAnimation, Bitmap curCard, Bitmap newCard, int width, int height) {
        CardFrame frame;
        switch (MenuUtils.toZeroBased(cardAnimation)) {
            case 0:
                frame = new StaticFrame(curCard, width, height);
                break;
            case 1:
                frame = new FlipFrame(curCard, width, height);
                ((FlipFrame)frame).backBitmap = newCard;
                break;
            case 2:
            default:
                frame = new CrossFadeFrame(curCard, width, height);
                ((CrossFadeFrame)frame).nextBitmap = newCard;
                ((CrossFadeFrame)frame).paint = new Paint();
                ((CrossFadeFrame)frame).interpolator = new DecelerateInterpolator(0.8f);
                break;
        }
        return frame;
    }

    /**
     * The matrix is changed in place, so steps add up: each call rotates by angle and moves by
     * (dx, dy) scaled by diffTime - fromTime, and steps of 0.25 and 0.75 together make the full
     * motion. Rotation is pre-applied about the card centre, translation post-applied in screen
     * space.
     */
    public final void advance(float diffTime, float fromTime) {
        diffTime -= fromTime;
        if (angle != 0)
            matrix.preRotate(angle * diffTime, halfWidth, halfHeight);
        matrix.postTranslate(diffTime * dx, diffTime * dy);
    }

    public abstract void draw(Canvas canvas, float time, float animFrom);

    public int setMotion(float timeMap, float startX, float startY, float endX, float endY, float startAngle, float endAngle) {
        dx = endX - startX;
        dy = endY - startY;
        // Takes the short way round: start 10 and end 350 give 340, then -20.
        angle = (endAngle - startAngle);
        if (angle > 180f)
            angle -= 360f;
        else if (angle <= -180f)
            angle += 360f;
        // A half turn becomes a card already turned at the start, with no spin in flight: start 0
        // and end 180 start at 180 with angle 0.
        if (angle == 180f) {
            startAngle += 180f;
            angle = 0f;
        }
        matrix = new Matrix();
        matrix.preRotate(startAngle, halfWidth, halfHeight);
        // Subtracting the half size puts the card's centre on (startX, startY).
        matrix.postTranslate(startX - halfWidth, startY - halfHeight);

        // travel distance divided by the time scale
        return (int) (CompatHelper.hypot(dx, dy) / timeMap);
    }
}
