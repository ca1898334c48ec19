package app.review.service;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder-side receiver for the one-way review callback; subclasses must be the ReviewFlowCallback
 * type, since onTransact casts this to it.
 */
public abstract class ReviewServiceStub extends Binder implements IInterface {
    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 0xFFFFFF are system transactions (ping, dump, interface query) and go to
        // Binder first; user codes must carry the interface token.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        // This cast throws ClassCastException if a subclass is not a ReviewFlowCallback.
        com.google.android.play.core.review.ReviewFlowCallback callback = (com.google.android.play.core.review.ReviewFlowCallback) this;
        if (code != 2) {
            return false;
        }
        Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        int defaultFlags = ServiceConstants.DEFAULT_FLAGS;
        // A leading int of 0 marks a null Bundle; any other value means a Bundle follows.
        Bundle bundle = data.readInt() == 0 ? null : creator.createFromParcel(data);
        int dataAvail = data.dataAvail();
        // Leftover bytes mean the sender wrote more than this reader expects, so the call is
        // rejected rather than half-read.
        if (dataAvail > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + dataAvail);
        }
        callback.onReviewFlowInfo(bundle);
        return true;
    }
}
