// Stand-in for the streaming engine's bitrate adapter state (the app's b(long) does the adapting).
package com.google.android.gms.internal.ads;

public class s1_2 {
    /** Maximum and current target bitrate, running average, reports counted. */
    public int i, j, k, l;
    /** The controller (q1.a_2). */
    public Object m;

    public s1_2(q1.a_2 controller) {
        this.m = controller;
    }
}
