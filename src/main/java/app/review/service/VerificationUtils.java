/*
 * Holds one shared ColourLogListener, created with a fixed tag, for logging.
 */
package app.review.service;

import app.anim.ColourLogListener;

public abstract class VerificationUtils {
    public static final ColourLogListener LOGGER = new ColourLogListener("PhoneskyVerificationUtils");
}
