/*
 * Interface for objects that expose a Metadata value through one getter.
 */
package app.parcel;

public interface ValueProvider {

    public Metadata getMetadata();
}
