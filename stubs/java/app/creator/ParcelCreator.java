// Stand-in for the safe-parcel creator. Kind 13 reads back an app.parcel.ParcelableItem in the
// format SafeParcelWriter writes: the object header (id 20293, size), then fields 1 (name) and 2 (count);
// fields it does not know are skipped by their size.
package app.creator;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelableItem;

public final class ParcelCreator implements Parcelable.Creator {

    public ParcelCreator(int kind) {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int header = parcel.readInt();
        if ((header & 0xFFFF) != 20293) {
            throw new IllegalArgumentException("Expected object header, got 0x" + Integer.toHexString(header));
        }
        int end = fieldSize(parcel, header);
        end += parcel.dataPosition();
        String name = null;
        int count = 0;
        while (parcel.dataPosition() < end) {
            int fieldHeader = parcel.readInt();
            int size = fieldSize(parcel, fieldHeader);
            int start = parcel.dataPosition();
            switch (fieldHeader & 0xFFFF) {
                case 1:
                    name = parcel.readString();
                    break;
                case 2:
                    count = parcel.readInt();
                    break;
                default:
                    break;
            }
            parcel.setDataPosition(start + size);
        }
        return new ParcelableItem(name, count);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelableItem[size];
    }

    private static int fieldSize(Parcel parcel, int header) {
        return (header & 0xFFFF0000) == 0xFFFF0000 ? parcel.readInt() : (header >>> 16);
    }
}
