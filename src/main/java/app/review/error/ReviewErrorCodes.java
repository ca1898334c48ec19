/*
 * Two lookup tables keyed by the same Integer codes, -1, -2 and -100. ERROR_MESSAGES gives advice
 * text and ERROR_NAMES the constant name. Both are plain HashMaps filled once in the static
 * initializer, so get returns null for any other code.
 */
package app.review.error;

import java.util.HashMap;

public abstract class ReviewErrorCodes {
    public static final HashMap ERROR_MESSAGES;
    public static final HashMap ERROR_NAMES;

    static {
        ERROR_MESSAGES = new HashMap();
        ERROR_NAMES = new HashMap();
        Integer playStoreNotFound = -1;
        ERROR_MESSAGES.put(playStoreNotFound, "The Play Store app is either not installed or not the official version.");
        Integer invalidRequest = -2;
        ERROR_MESSAGES.put(invalidRequest, "Call first requestReviewFlow to get the ReviewInfo.");
        Integer internalError = -100;
        ERROR_MESSAGES.put(internalError, "Retry with an exponential backoff. Consider filing a bug if fails consistently.");
        ERROR_NAMES.put(playStoreNotFound, "PLAY_STORE_NOT_FOUND");
        ERROR_NAMES.put(invalidRequest, "INVALID_REQUEST");
        ERROR_NAMES.put(internalError, "INTERNAL_ERROR");
    }

}
