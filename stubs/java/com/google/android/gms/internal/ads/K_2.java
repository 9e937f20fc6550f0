// Stand-in for the streaming engine's frame-rate counter.
package com.google.android.gms.internal.ads;

public class K_2 {
    /** Start of the current one-second window (elapsedRealtime). */
    public long a;
}
