// Stand-in for the metadata type that app.parcel.ValueProvider hands out; callers use it as a type
// only.
package app.parcel;

public class Metadata {
}
