package app.game.config;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.validator.LicenseService;

/**
 * Asks the licensing service for this app's licence and hands the answer to the main menu's
 * updateLicenseStatus on the UI thread. check() may run again, as after the validator's store page
 * (request 901).
 */
public final class LicenseChecker implements LicenseService.Callback {

	/**
	 * Final, so the service's thread sees the value the constructor set.
	 */
	public final MMenuActivity activity;

	public LicenseChecker(MMenuActivity activity) {
		this.activity = activity;
	}

	public final void check() {
		LicenseService.check(this);
	}

	/** The service answers on its own thread. */
	@Override
	public final void onLicenseAnswer(String msg, int aType, long paidUntil) {
		activity.runOnUiThread(new Answer(activity, msg, aType, paidUntil));
	}

	/**
	 * Holds one answer's values, all final, so they reach the UI thread unchanged even if another
	 * answer follows.
	 */
	public static final class Answer implements Runnable {
		public final MMenuActivity activity;
		public final String msg;
		public final int aType;
		public final long paidUntil;

		public Answer(MMenuActivity activity, String msg, int aType, long paidUntil) {
			this.activity = activity;
			this.msg = msg;
			this.aType = aType;
			this.paidUntil = paidUntil;
		}

		@Override
		public final void run() {
			activity.updateLicenseStatus(msg, aType, paidUntil);
		}
	}
}
