// Stand-in for the app-measurement service's client-side proxy and, in LocalService, for the
// measurement service itself: a local binder that reads each transaction (code, activity handle,
// timestamp) and keeps it in order so it can be inspected.
package app.lifecycle;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import binder.ObjectHandle;

public final class ServiceProxy implements IAppMeasurementService {

    public static final String DESCRIPTOR = "app.lifecycle.IAppMeasurementService";

    public final IBinder remote;

    public ServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    /** A parcel headed by the service's interface token. */
    public final Parcel obtainParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(DESCRIPTOR);
        return parcel;
    }

    /** Sends the parcel as transaction code and rethrows an exception the service reports. */
    public final void transact(Parcel data, int code) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** One call as the service read it. */
    public static final class Transaction {
        public final int code;
        public final Object activity;
        public final long timestamp;

        public Transaction(int code, Object activity, long timestamp) {
            this.code = code;
            this.activity = activity;
            this.timestamp = timestamp;
        }
    }

    /** The measurement service's local stand-in. */
    public static final class LocalService extends Binder {

        public final List<Transaction> transactions = Collections.synchronizedList(new ArrayList<Transaction>());

        @Override
        protected final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < FIRST_CALL_TRANSACTION || code > LAST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            IBinder handle = data.readStrongBinder();
            Object activity = handle instanceof ObjectHandle ? ((ObjectHandle) handle).value : null;
            IBinder receiver = null;
            if (code == 27) {
                // the created event carries the activity's saved state; the stand-in keeps none
                data.readBundle(getClass().getClassLoader());
            } else if (code == 31) {
                receiver = data.readStrongBinder();
            }
            long timestamp = data.readLong();
            this.transactions.add(new Transaction(code, activity, timestamp));
            if (receiver instanceof BundleHolder) {
                // nothing is measured here, so there is no state to add to the activity's bundle
                ((BundleHolder) receiver).send(null);
            }
            reply.writeNoException();
            return true;
        }
    }
}
