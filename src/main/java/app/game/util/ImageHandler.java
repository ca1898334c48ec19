/*
 * Main-thread side of the colour cycling: what 1 puts the Bitmap in obj into imageView, and what 2
 * tints the drawable of imageViews[arg1] with the colour in arg2. Null views or drawables are
 * skipped.
 */
package app.game.util;

import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

public final class ImageHandler
        extends Handler {

    public ImageView imageView;
    public ImageView[] imageViews;

    public final void handleMessage(final Message msg) {
        switch (msg.what) {
            case 1: {
                final ImageView imageView = this.imageView;
                if (imageView != null) {
                    imageView.setImageBitmap((Bitmap) msg.obj);
                }
                break;
            }
            case 2: {
                final int idx = msg.arg1;
                final ImageView imageView = imageViews[idx];
                if (imageView != null) {
                    final Drawable drawable = imageView.getDrawable();
                    if (drawable != null) {
                        // A LightingColorFilter with multiply arg2 and add 0 scales each RGB
                        // channel by the colour's channel, so white areas show the pure hue.
                        drawable.setColorFilter(new LightingColorFilter(msg.arg2, 0x000000));
                    }
                }
                break;
            }
        }
    }

    public ImageHandler(final Looper looper) {
        super(looper);
    }

}
