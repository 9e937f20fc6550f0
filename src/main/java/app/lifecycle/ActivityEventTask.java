package app.lifecycle;

import android.app.Activity;
import android.os.Parcel;
import android.os.RemoteException;

import binder.ObjectHandle;
import kotlin.jvm.internal.Intrinsics;

/**
 * Queued task that forwards one activity lifecycle event to host.service as a binder transaction.
 * The kind value picks the transaction code.
 */
public final class ActivityEventTask extends TaskBase {

    public final int kind;
    public final LifecycleCallbacks owner;
    public final Activity activity;

    /**
     * Every kind stores the same fields, and kind is read only in execute(). LifecycleCallbacks
     * passes 0 started, 1 resumed, 2 paused, 3 stopped and 4 destroyed.
     */
    public ActivityEventTask(LifecycleCallbacks lifecycleCallbacks, Activity activity, int kind) {
        super(lifecycleCallbacks.host, true);
        this.kind = kind;
        switch (kind) {
            case 0:
                this.owner = lifecycleCallbacks;
                this.activity = activity;
                break;
            case 1:
                this.owner = lifecycleCallbacks;
                this.activity = activity;
                break;
            case 2:
                this.owner = lifecycleCallbacks;
                this.activity = activity;
                break;
            case 3:
                this.owner = lifecycleCallbacks;
                this.activity = activity;
                break;
            default:
                this.owner = lifecycleCallbacks;
                this.activity = activity;
                break;
        }
    }

    @Override
    public final void execute() throws RemoteException {
        // Kind maps to transaction code as 0→25, 1→30, 2→29, 3→26, and any other value→28. Only
        // the code differs between branches.
        switch (this.kind) {
            case 0:
                IAppMeasurementService iAppMeasurementService = this.owner.host.service;
                // host.service must be set by the time the task runs, not merely when it is
                // queued.
                Intrinsics.checkNotNull(iAppMeasurementService);
                ObjectHandle handle = new ObjectHandle(this.activity);
                ServiceProxy proxy = (ServiceProxy) iAppMeasurementService;
                Parcel parcel = proxy.obtainParcel();
                // The binder handle is written before the long timestamp. The receiving side must
                // read them in that order.
                ParcelHelper.writeBinder(parcel, handle);
                // The timestamp is the TaskBase field read here, not a fresh clock reading.
                parcel.writeLong(this.timestamp);
                proxy.transact(parcel, 25);
                break;
            case 1:
                IAppMeasurementService iAppMeasurementService2 = this.owner.host.service;
                Intrinsics.checkNotNull(iAppMeasurementService2);
                ObjectHandle handle2 = new ObjectHandle(this.activity);
                ServiceProxy proxy2 = (ServiceProxy) iAppMeasurementService2;
                Parcel parcel2 = proxy2.obtainParcel();
                ParcelHelper.writeBinder(parcel2, handle2);
                parcel2.writeLong(this.timestamp);
                proxy2.transact(parcel2, 30);
                break;
            case 2:
                IAppMeasurementService iAppMeasurementService3 = this.owner.host.service;
                Intrinsics.checkNotNull(iAppMeasurementService3);
                ObjectHandle handle3 = new ObjectHandle(this.activity);
                ServiceProxy proxy3 = (ServiceProxy) iAppMeasurementService3;
                Parcel parcel3 = proxy3.obtainParcel();
                ParcelHelper.writeBinder(parcel3, handle3);
                parcel3.writeLong(this.timestamp);
                proxy3.transact(parcel3, 29);
                break;
            case 3:
                IAppMeasurementService iAppMeasurementService4 = this.owner.host.service;
                Intrinsics.checkNotNull(iAppMeasurementService4);
                ObjectHandle handle4 = new ObjectHandle(this.activity);
                ServiceProxy proxy4 = (ServiceProxy) iAppMeasurementService4;
                Parcel parcel4 = proxy4.obtainParcel();
                ParcelHelper.writeBinder(parcel4, handle4);
                parcel4.writeLong(this.timestamp);
                proxy4.transact(parcel4, 26);
                break;
            default:
                IAppMeasurementService iAppMeasurementService5 = this.owner.host.service;
                Intrinsics.checkNotNull(iAppMeasurementService5);
                ObjectHandle handle5 = new ObjectHandle(this.activity);
                ServiceProxy proxy5 = (ServiceProxy) iAppMeasurementService5;
                Parcel parcel5 = proxy5.obtainParcel();
                ParcelHelper.writeBinder(parcel5, handle5);
                parcel5.writeLong(this.timestamp);
                proxy5.transact(parcel5, 28);
                break;
        }
    }
}
