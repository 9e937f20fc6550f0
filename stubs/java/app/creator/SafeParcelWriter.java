// Stand-in for the safe-parcel writer. A parcel holds an object header (field id 20293) followed by
// numbered fields; every field starts with one int, (size << 16) | id, or, when the size does not
// fit in 16 bits, 0xFFFF0000 | id followed by an int size. app.creator.ParcelCreator reads it back.
package app.creator;

import android.os.Parcel;

public final class SafeParcelWriter {

    private SafeParcelWriter() {
    }

    /** Opens field id with a size filled in later by X; returns the position where its data starts. */
    public static int U(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Closes the field opened by U: writes its data size. */
    public static void X(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    /** Writes the header of field id whose size bytes the caller writes next. */
    public static void Z(Parcel parcel, int id, int size) {
        if (size >= 0xFFFF) {
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    /** Writes a string field; a null string leaves the field out. */
    public static void O(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int start = U(parcel, id);
        parcel.writeString(value);
        X(parcel, start);
    }
}
