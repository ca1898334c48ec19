package com.calnozo.kingsolo.util;

import app.game.toast.StyledToast;

/**
 * The "starting ..." toast shown while a screen comes up. KingSolo.dismissStartingToast arms it and
 * queues a DeferredUiAction that shows it unless dismissed; the started screen's onStart calls
 * KingSolo.showStartingToast, which marks it dismissed and cancels the toast still showing.
 */
public final class StartingToast {

    public boolean dismissed = false;
    public boolean visible = false;
    public boolean pending = false;
    public StyledToast current = null;

    /**
     * true marks the toast dismissed and cancels the one showing. false only clears the flag and
     * leaves current as it is.
     */
    public final void setEnabled(boolean done) {
        dismissed = done;
        if (done && current != null) {
            current.cancel();
            // Cleared so a later call does not cancel the same toast again.
            current = null;
        }
    }
}
