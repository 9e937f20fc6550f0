// Stand-in for the app-measurement client's created / save-state tasks: sends the activity-created
// event (code 27: handle, bundle, timestamp) or the save-state request (code 31: handle, receiver,
// timestamp) to the service.
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import binder.ObjectHandle;

public final class ActivityCallbackTask extends TaskBase {

    public final LifecycleCallbacks owner;
    public final Activity activity;
    public final Bundle bundle;
    public final BundleHolder receiver;

    /** onActivityCreated. */
    public ActivityCallbackTask(LifecycleCallbacks owner, Bundle bundle, Activity activity) {
        super(owner.host, true);
        this.owner = owner;
        this.activity = activity;
        this.bundle = bundle;
        this.receiver = null;
    }

    /** onActivitySaveInstanceState. */
    public ActivityCallbackTask(LifecycleCallbacks owner, Activity activity, BundleHolder receiver) {
        super(owner.host, true);
        this.owner = owner;
        this.activity = activity;
        this.bundle = null;
        this.receiver = receiver;
    }

    @Override
    public final void execute() throws RemoteException {
        // With the host's default service, the proxy wraps an in-process LocalService: transact
        // runs its onTransact on this thread, only recording the call and sending a receiver null.
        ServiceProxy proxy = (ServiceProxy) this.owner.host.service;
        Parcel parcel = proxy.obtainParcel();
        ParcelHelper.writeBinder(parcel, new ObjectHandle(this.activity));
        if (this.receiver == null) {
            parcel.writeBundle(this.bundle);
            parcel.writeLong(this.timestamp);
            proxy.transact(parcel, 27);
        } else {
            parcel.writeStrongBinder(this.receiver);
            parcel.writeLong(this.timestamp);
            proxy.transact(parcel, 31);
        }
    }
}
