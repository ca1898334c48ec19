/*
 * Builds and shows a coloured toast announcing that a seat's credit or debit prognosis is secured,
 * as a Runnable that the scoring phase queues on the UI thread once per secured seat; the shown
 * toast is stored on that phase, which checks its toast field afterwards.
 */
package app.game;

import android.content.res.Resources;
import android.view.Gravity;
import android.widget.Toast;

import app.solvirio.HumanTable;
import app.compat.CompatHelper;
import app.game.players.GameHand;
import app.game.toast.StyledToast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.hand.PlayerScore;

/**
 * Shows a toast telling that a player's credit or debit is secured.
 */
public final class ScoreToast implements Runnable {
	public ScoreToast(ScoringPhase caller,GameHand handL) {
		this.owner = caller;
		this.seat = handL;
	}

	@Override
	public final void run() {
		Resources resources = this.owner.activity.getResources();
		// res stays 0 and message stays null unless the prognosis is DEBIT or CREDIT, so any other
		// prognosis shows nothing.
		int res = 0;
		String message = null;
		GameHand seat = this.seat;
		PlayerScore handScore = seat.score;
		String playerName = handScore.name;
		PlayerScore.Prognosis prognosis = handScore.prognosis;
		if (prognosis == PlayerScore.Prognosis.DEBIT) {
			int textRes = R.string.msgDebitSecured;
			// A HumanTable seat gets its own wording of the message.
			if (seat instanceof HumanTable) {
				textRes = R.string.msgHmDebitSecured;
			}
			res = R.color.pickPenlty;
			message = resources.getString(textRes, playerName);
		}
		else if (prognosis == PlayerScore.Prognosis.CREDIT) {
			int textRes = R.string.msgCreditSecured;
			if (seat instanceof HumanTable) {
				textRes = R.string.msgHmCreditSecured;
			}
			res = R.color.pickAward;
			message = resources.getString(textRes, playerName);
		}
		if (message != null) {
			StyledToast toast = StyledToast.create(this.owner.activity);
			toast.setText(message);
			toast.setDuration(Toast.LENGTH_SHORT);
			// Each shown toast replaces the owner's earlier one, so the field holds only the
			// latest.
			this.owner.toast = toast;
			int color = CompatHelper.resolveColor(resources, res);
			toast.textView.setTextColor(color);
			this.owner.toast.setGravity(Gravity.CENTER, 0, 0);
			this.owner.toast.show();
		}
	}
	public final ScoringPhase owner;
	public final GameHand seat;
}
