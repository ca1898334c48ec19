/*
 * Binder interface with one call, launchReviewFlow, which takes a package name, a Bundle and the
 * callback binder that receives the result.
 */
package app.review.service;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface ReviewService extends IInterface {
    void launchReviewFlow(String str, Bundle bundle, com.google.android.play.core.review.ReviewFlowCallback callback) throws RemoteException;
}
