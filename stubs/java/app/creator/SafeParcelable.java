// Stand-in for the safe-parcel base class: a Parcelable whose contents hold no file descriptors.
package app.creator;

import android.os.Parcelable;

public abstract class SafeParcelable implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
