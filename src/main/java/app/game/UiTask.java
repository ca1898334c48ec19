/*
 * Runs one of three UI actions chosen by the action code, with value used as a resource id or tab
 * index. It shows a yes/no dialog on the game screen, loads a tab page into the info screen's web
 * view, or shows a short styled toast.
 */
package app.game;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.info.InfoActivity;

import app.game.toast.StyledToast;
import app.game.ui.DialogClickListener;

public final class UiTask implements Runnable
{
    public final int action;
    public final int value;
    public final Object target;
    
    /**
     * Arguments come in the order target, value, action, which differs from the field order.
     */
    public UiTask( Object target, int value, int action )
    {
        this.action = action;
        this.target = target;
        this.value = value;
    }
    
    @Override
    public final void run()
    {
        switch( action )
        {
            case 0:
                GameActivity activity = ( (PlayCardPhase) target ).activity;
                AlertDialog.Builder builder = new AlertDialog.Builder( activity );
                builder.setTitle(null);
                // value is the message's string resource. Both buttons share the activity's
                // secondClickListener, and cancelling goes to its cancelListener.
                builder.setMessage(value);
                DialogClickListener listener = activity.secondClickListener;
                builder.setPositiveButton(R.string.yes, listener);
                builder.setNegativeButton(R.string.no, listener);
                builder.setOnCancelListener(activity.cancelListener);
                builder.show();
                break;
            case 1:
                InfoActivity info = (InfoActivity) target;
                // value indexes both tab arrays, so it must be within their bounds.
                String page = info.tabPages[value];
                String baseUrl = info.tabBaseUrls[value];
                // A missing tab page loads an empty page instead of passing null as the data.
                if( null == page )
                {
                    page = "";
                }
                // The page is passed as the HTML data, with the tab's base URL.
                info.webView.loadDataWithBaseURL(baseUrl, page, "text/html", "", null);
                break;
            default:
                // value is a string resource id, and target must be a Context.
                int resId = value;
                StyledToast.makeText((Context) target, resId, Toast.LENGTH_SHORT).show();
        } // end switch
    }
}
