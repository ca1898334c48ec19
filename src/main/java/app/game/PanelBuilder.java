/*
 * Builds popup panels and attaches them as the game screen's extra view. Kind 0 rebuilds the
 * discard info panel by copying three children from an existing panel with copyChild. Any other
 * kind builds the achievement popup: it colors the popup by achievement type, plays a sound, and
 * runs the controller's frameTask on tap or after a delay. The listener must be a PlayCardPhase
 * for kind 0 and a TouchKeyController otherwise.
 */
package app.game;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;

import app.compat.CompatHelper;
import app.game2.TouchKeyController;
import app.scoring.Achiev;
import app.anim.SoundEffect;

public final class PanelBuilder implements Runnable
{
    /**
     * Cast to PlayCardPhase or TouchKeyController depending on kind; copyChild also casts it to
     * PlayCardPhase.
     */
    public final View.OnKeyListener listener;
    public final Object target;
    public final int kind;
    
    /**
     * Copies one child, looked up by the same id in both groups. Visibility is always copied, plus
     * text and current text color for a TextView. A non-text child with the btn_info id instead
     * gets the phase's click listener, since the newly inflated button has none.
     */
    public void copyChild( ViewGroup src, ViewGroup dst, int childId )
    {
        final View srcChild = src.findViewById( childId );
        final View dstChild = dst.findViewById( childId );
        dstChild.setVisibility( srcChild.getVisibility() );
        if( dstChild instanceof TextView )
        {
            final TextView srcText = (TextView) srcChild;
            final TextView dstText = (TextView) dstChild;
            final CharSequence info = srcText.getText();
            dstText.setText( info );
            final int color = srcText.getCurrentTextColor();
            dstText.setTextColor( color );
        }
        else
        {
            if( dstChild.getId() == R.id.btn_info )
            {
                final View.OnClickListener clicker = ( (PlayCardPhase) listener ).clickListener;
                dstChild.setOnClickListener( clicker );
            }
        }
    }
    
    public PanelBuilder( View.OnKeyListener listener, Object target, int kind )
    {
        this.kind = kind;
        this.listener = listener;
        this.target = target;
    }
    
    @Override
    public final void run()
    {
        ViewGroup copy;
        switch( kind )
        {
            default:
                final TouchKeyController controller = ( TouchKeyController ) listener;
                final GameActivity activity = controller.activity;
                int rId = R.layout.achiev_dlg;
                copy = ( ViewGroup ) activity.inflateLayout( rId );
                final TextView msgView = ( TextView ) copy.findViewById( R.id.message );
                final Achiev achievement = ( Achiev ) target;
                rId = achievement.textRes;
                msgView.setText( rId );
                final TextView titleView = ( TextView ) copy.findViewById( R.id.label );
                rId = achievement.titleRes;
                titleView.setText( rId );
                final ImageView imgView = ( ImageView ) copy.findViewById( R.id.mmImg );
                rId = achievement.nameRes;
                imgView.setImageResource( rId );
                final TextView heading = ( TextView ) copy.findViewById( R.id.title );
                // Secret achievements get the contra heading and color; all others get the
                // unlocked ones.
                final boolean isSecret = achievement.isSecret();
                int colorRes;
                if( isSecret )
                {
                    heading.setText( R.string.ttlAchContra );
                    colorRes = R.color.achContra;
                }
                else
                {
                    heading.setText( R.string.ttlAchieve );
                    colorRes = R.color.achUnlock;
                }
                final Resources resources = activity.getResources();
                final int feature = resources.getDimensionPixelSize(R.dimen.stnFrmStkWidth);
                final int color = CompatHelper.resolveColor( resources, colorRes );
                // The background is the accent color scaled to 0.4 brightness, with its RGB kept
                // by the 0xFFFFFF mask and then ORed with the alpha color resource, so the alpha
                // byte comes from that resource. For example, a dimmed 0xFF336699 with a resource
                // of 0xCC000000 gives 0xCC336699. The border uses the full accent color at the
                // stnFrmStkWidth width.
                final float bkgrColor = 0.4F;
                final int dimmed = CompatHelper.scaleBrightness( color, bkgrColor );
                heading.setBackgroundColor( color );
                final Drawable overall = copy.getBackground();
                final GradientDrawable panelBackground = (GradientDrawable) overall;
                final int rgbMask = 0xFFFFFF;
                final int dimmedRgb = rgbMask & dimmed;
                final int alpha = CompatHelper.resolveColor( resources, R.color.gmenuBkgrAlpha );
                final int packed = dimmedRgb | alpha;
                panelBackground.setColor( packed );
                panelBackground.setStroke( feature, color );
                // A tap goes through ClickDispatcher kind 6, which falls to its default branch and
                // runs the controller's frameTask.
                final View.OnClickListener tapListener = new ClickDispatcher(6, controller);
                copy.setOnClickListener( tapListener );
                final SoundEffect effect = SoundEffect.Wow;
                controller.layout.play( effect );
                activity.attachExtraView( copy, true );
                // frameTask runs on tap or after 12000 ms; the timed one only while this popup is
                // still the extra view, not the next deal's picker that may have replaced it.
                final View popup = copy;
                copy.postDelayed( new Runnable()
                {
                    public void run()
                    {
                        if( activity.findExtraView() == popup ) controller.frameTask.run();
                    }
                }, 12000 );
                break;
            case 0:
                final PlayCardPhase playPhase = ( PlayCardPhase ) listener;
                final int resId = R.layout.discard;
                copy = ( ViewGroup ) playPhase.activity.inflateLayout( resId );
                final ViewGroup info = ( ViewGroup ) target;
                rId = R.id.btn_info;
                copyChild( info, copy, rId );
                rId = R.id.descr;
                copyChild( info, copy, rId );
                rId = R.id.title;
                copyChild( info, copy, rId );
                playPhase.activity.attachExtraView( copy, false );
                // The phase's info visibility follows the source panel's info view, so the rebuilt
                // panel keeps the same state.
                final View infoText = info.findViewById(R.id.info);
                final boolean visible = infoText.getVisibility() == View.VISIBLE;
                playPhase.setInfoVisible( visible );
        }
    }
}
