// Stand-in for the safe-parcel base class: a Parcelable whose contents hold no file descriptors.
package u0;

import android.os.Parcelable;

public abstract class a_2 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }
}
