/*
 * Carries one deferred UI step for run() to perform, presumably posted to the UI thread. The kind
 * field, fixed by the constructor used, picks between inflating a message box into a game task's
 * activity and showing a toast for a StartingToast. The same three fields hold different data per
 * kind.
 */
package app.game;

import android.app.Activity;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.game.toast.StyledToast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.util.StartingToast;

/**
 * Shows a message box on a game task's activity, or the toast of a StartingToast.
 *
 */
public final class DeferredUiAction implements Runnable {

	/**
	 * 0 for the message-box form, 1 for the toast form; run() also treats any other value as 1.
	 */
	public final int kind;
	public final Object owner;
	public final int marginResId;
	public final int messageResId;
	public final Object message;

	/**
	 * The duration is stored in messageResId and later passed as StyledToast.makeText's third
	 * argument.
	 */
	public DeferredUiAction(StartingToast toast, Activity activity, int resId, int duration) {
		kind = 1;
		this.owner = toast;
		// For kind 1 the activity goes in message, the text resource in marginResId and the
		// duration in messageResId.
		this.message = activity;
		this.marginResId = resId;
		this.messageResId = duration;
	}

	public DeferredUiAction(BaseGameTask task, int marginResId, int messageResId, String text) {
		kind = 0;
		this.owner = task;
		this.marginResId = marginResId;
		this.messageResId = messageResId;
		this.message = text;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		switch (kind) {
		case 0:
			BaseGameTask task = (BaseGameTask)owner;
			Resources resources = task.activity.getResources();
			// The inflated root must carry FrameLayout.LayoutParams, or the cast on the next line
			// fails.
			ViewGroup group = (ViewGroup)task.activity.inflateLayout(R.layout.msgbox);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)group.getLayoutParams();
			params.topMargin = resources.getDimensionPixelSize(marginResId);
			TextView view = (TextView)group.findViewById(R.id.info);
			// The text is the format argument of the string resource messageResId.
			view.setText(resources.getString(messageResId, (String)message));
			task.activity.attachExtraView(group, false);
			break;
		default:
		case 1:
			StartingToast toast = (StartingToast)owner;
			// The check runs at execution time, so a toast dismissed after posting but before
			// running is never shown.
			if (!toast.dismissed) {
				toast.current = StyledToast.makeText((Activity)message, marginResId, messageResId);
				toast.current.show();
			}
		}
		return;
	}

}
