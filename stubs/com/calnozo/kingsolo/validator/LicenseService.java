package com.calnozo.kingsolo.validator;

/*
 * Stand-in for the licensing service (of the validator app, com.calnozo.kingsolo.validator) that
 * app.game.config.LicenseChecker asks. That service is not on these machines. This stand-in always
 * refuses: not licensed (code 561), no message, paid until 0. Nothing makes it answer otherwise.
 */
public final class LicenseService {

    public interface Callback {
        void onLicenseAnswer(String msg, int aType, long paidUntil);
    }

    public static final int NOT_LICENSED = 561;

    /** The answer comes on the service's own thread, as a remote service's answer does. */
    public static void check(final Callback callback) {
        new Thread() {
            @Override
            public void run() {
                callback.onLicenseAnswer(null, NOT_LICENSED, 0L);
            }
        }.start();
    }
}
