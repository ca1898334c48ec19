/*
 * Client-side binder proxy. launchReviewFlow writes the interface token, the package name, a
 * presence marker, the Bundle and the callback binder into a Parcel, then sends transaction code 2
 * as a one-way call.
 */
package app.review.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class ReviewServiceProxy implements ReviewService, IInterface {
    public final IBinder remote;

    public ReviewServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override // app.review.service.ReviewService
    public final void launchReviewFlow(String packageName, Bundle flow, com.google.android.play.core.review.ReviewFlowCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.google.android.play.core.inappreview.protocol.IInAppReviewService");
        data.writeString(packageName);
        int i = ServiceConstants.DEFAULT_FLAGS;
        // The int 1 marks a non-null Bundle, the layout ReviewServiceStub reads back: an int, then
        // a Bundle only when the int is non-zero. flow must not be null, since writeToParcel is
        // called on it directly.
        data.writeInt(1);
        flow.writeToParcel(data, 0);
        data.writeStrongBinder(callback);
        try {
            // One-way: the call returns at once, with no reply Parcel, and results arrive through
            // the callback binder.
            this.remote.transact(2, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // Recycling in finally returns the Parcel to the pool even when transact throws.
            data.recycle();
        }
    }
}
