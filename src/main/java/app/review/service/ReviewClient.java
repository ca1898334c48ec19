package app.review.service;

import app.anim.ColourLogListener;

import android.content.Context;
import android.content.Intent;

/**
 * The in-app review client: names the requesting package and holds the connection to the Play
 * Store's review service, or no connection when no such service is installed.
 */
public final class ReviewClient {
    public static final ColourLogListener logger = new ColourLogListener("ReviewService");
    public final String packageName;
    public final ReviewServiceManager connection;

    public ReviewClient(Context context) {
        this.packageName = context.getPackageName();
        // setPackage limits resolution to the store's package, so a review service in another
        // package is never bound.
        Intent intent = new Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage("com.android.vending");
        // Only a store that offers the review service can be bound.
        if (context.getPackageManager().resolveService(intent, 0) != null) {
            this.connection = new ReviewServiceManager(context, logger, intent);
        } else {
            VerificationUtils.LOGGER.logDebug("Play Store app is either not installed or not the official version");
            // Left null when resolution fails, so no binding is attempted for this client.
            this.connection = null;
        }
    }
}
