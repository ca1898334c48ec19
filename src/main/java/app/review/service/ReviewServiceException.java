package app.review.service;

import com.google.android.gms.common.api.Status;

/**
 * A failed review request, with the review error text of its Status.
 */
public final class ReviewServiceException extends Exception {
    /**
     * Only the status message is kept; the status code itself is dropped.
     */
    public ReviewServiceException(Status status) {
        super(status.getStatusMessage());
    }
}
