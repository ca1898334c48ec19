/*
 * Shows the play-phase info popup as the game screen's extra view. When it is not the human's
 * turn, an existing extra view is reused. Otherwise a MiscTask is asked to remove the current one,
 * and a new discard layout is inflated and attached. The popup then shows either the info button
 * or the contract's colored title.
 */
package app.game;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;

import app.compat.CompatHelper;
import app.game.rules.Contract;

public final class InfoViewUpdater implements Runnable
{
    public final PlayCardPhase activity;
    public final int messageId;
    public final boolean showInfo;
    public final Contract info;
    
    public InfoViewUpdater( PlayCardPhase activity, int messageId, boolean showInfo, Contract info )
    {
        this.activity = activity;
        this.messageId = messageId;
        this.showInfo = showInfo;
        this.info = info;
    }
    
    @Override
    public final void run()
    {
        final PlayCardPhase m = activity;
        final Resources resources = m.activity.getResources();
        ViewGroup layout = null;
        // On the human's turn the current extra view is not reused: a MiscTask of kind 3 is sent
        // to the UI thread to remove it, and a new layout is built below.
        if( !m.humanTurn )
        {
            final GameActivity my = m.activity;
            final View layoutView = my.findExtraView();
            layout = (ViewGroup) layoutView;
        }
        else
        {
            m.activity.runOnUiThread(new MiscTask(3, m));
        }
        View buttonView = null;
        TextView titleView = null;
        // A new discard layout is centered in its frame and attached as the extra view.
        if( null == layout )
        {
            layout = (ViewGroup) m.activity.inflateLayout(R.layout.discard);
            final ViewGroup.LayoutParams params = layout.getLayoutParams();
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
            frameParams.gravity = Gravity.CENTER;
            m.activity.attachExtraView(layout, false);
        }
        buttonView = layout.findViewById(R.id.btn_info);
        titleView = (TextView) layout.findViewById(R.id.title);
        ( (TextView) layout.findViewById( R.id.descr ) ).setText(messageId);
        // With showInfo, the info button takes the phase's click listener and the title is hidden.
        // Otherwise the info panel is hidden and the title shows the contract's description, in
        // the penalty color for no-trump and the award color for any other contract.
        if (showInfo )
        {
            buttonView.setOnClickListener(m.clickListener);
            buttonView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        }
        else
        {
            m.setInfoVisible(false);
            final int fg = info.isNoTrump() ? R.color.pickPenlty : R.color.pickAward;
            titleView.setText(info.getDescription(resources));
            titleView.setTextColor(CompatHelper.resolveColor(resources, fg));
            titleView.setVisibility(View.VISIBLE);
            buttonView.setVisibility(View.GONE);
        }
        layout.setVisibility(View.VISIBLE);
    }
}
