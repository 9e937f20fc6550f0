// Stand-in for the app-measurement client's parcel helper: writes an object handle as a binder.
package app.lifecycle;

import android.os.IBinder;
import android.os.Parcel;

public final class ParcelHelper {

    private ParcelHelper() {
    }

    public static void writeBinder(Parcel parcel, IBinder binder) {
        parcel.writeStrongBinder(binder);
    }
}
