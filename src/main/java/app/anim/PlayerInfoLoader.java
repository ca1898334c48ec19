/*
 * Fills an optional name view and icon view from the Player that a successful task returns. A null
 * view is skipped, and the icon shows a bundled Play Games drawable when the player has no icon
 * Uri. A failed task leaves both views unchanged.
 */
package app.anim;

import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calnozo.kingsolo.R;

public final class PlayerInfoLoader implements OnCompleteListener {
    public final AchievementSync host;
    public final TextView nameView;
    public final ImageView iconView;

    public PlayerInfoLoader(AchievementSync host, TextView nameView, ImageView iconView) {
        this.host = host;
        this.nameView = nameView;
        this.iconView = iconView;
    }


    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            Player result = (Player)task.getResult();

            TextView nameView = this.nameView;
            // Either view may be null, so a caller can ask for only the name or only the icon.
            if (nameView != null) {
                nameView.setText(result.getDisplayName());
            }

            ImageView iconView = this.iconView;
            if (iconView != null) {
                // ImageManager loads the image asynchronously; the drawable passed with a Uri is
                // the default shown when that image cannot be loaded.
                ImageManager imgManager = ImageManager.create(host.activity);
                Uri imgUri = result.getIconImageUri();
                if (imgUri == null) {
                    imgManager.loadImage(iconView, R.drawable.play_games_icon_555);
                }
                else {
                    imgManager.loadImage(iconView, imgUri, R.drawable.play_games_icon_555);
                }
            }
        }
    }
}
