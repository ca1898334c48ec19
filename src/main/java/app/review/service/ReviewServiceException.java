package app.review.service;

import com.google.android.gms.common.api.Status;

/**
 * A failed review request, carrying the review error code and text in its Status.
 */
public final class ReviewServiceException extends Exception {
    public final Status status;

    public ReviewServiceException(Status status) {
        super(status.getStatusMessage());
        this.status = status;
    }
}
