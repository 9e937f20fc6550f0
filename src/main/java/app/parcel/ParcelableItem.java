/*
 * Immutable name-and-count pair serialized into a Parcel as one block holding the name as field 1
 * and the count as field 2, between a begin call and a finish call.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.creator.ParcelCreator;
import app.creator.SafeParcelWriter;
import app.creator.SafeParcelable;

/**
 * An item with a Parcelable implementation.
 *
 */
public final class ParcelableItem extends SafeParcelable {

    /** The item's name. */
    public final String name;

    /** The item's count. */
    public final int count;

    /** Creator for this type. */
    public static final Parcelable.Creator<ParcelableItem> CREATOR
        = new ParcelCreator(13);

    public ParcelableItem(String name, int i) {
        this.name = name;
        this.count = i;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flag) {
        // The returned start position must be kept, because finishField needs it to close the
        // block.
        final int headerStart = SafeParcelWriter.beginField(dest, 20293);
        SafeParcelWriter.writeString(dest, 1, this.name);
        // Field 2 gets its header written directly, followed by the raw int; the 4 matches an
        // int's byte width.
        SafeParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(this.count);
        SafeParcelWriter.finishField(dest, headerStart);
    }
}
