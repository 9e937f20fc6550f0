/*
 * Value key that combines a log sink, a secondary key and a label for hash-based lookups; equality
 * compares the three parts in turn, and hashCode returns the hash of all three taken together.
 */
package app.cachekey;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

/**
 * Composite key of three parts; the hash code is computed once in the constructor.
 */
public final class CacheKey {

  public final app.common.QueueLogSink primary;

  public final app.keys.SecondaryKey secondary;

  public final String label;

  public final int hash;

  public CacheKey(app.common.QueueLogSink primary, app.keys.SecondaryKey secondary, String label) {
    this.primary = primary;
    this.secondary = secondary;
    this.label = label;
    // Arrays.hashCode accepts null parts and counts each as 0, so a key built from nulls still
    // hashes, and Intrinsics.areEqual compares nulls without throwing.
    this.hash = Arrays.hashCode(new Object[] { primary, secondary, label });
  }

  @Override
  public final boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (other == this) {
      return true;
    }
    if (!(other instanceof CacheKey)) {
      return false;
    }
    CacheKey otherObj = (CacheKey) other;
    return Intrinsics.areEqual(primary,   otherObj.primary)
      && Intrinsics.areEqual(secondary,   otherObj.secondary)
      && Intrinsics.areEqual(label, otherObj.label);
  }

  @Override
  public final int hashCode() {
    return hash;
  }
}
