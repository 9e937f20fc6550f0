// Stand-in for the streaming engine's bitrate adapter state (the app's b(long) does the adapting).
package app.stream;

public class BitrateAdapter {
    /** Maximum and current target bitrate, running average, reports counted. */
    public int i, j, k, l;
    /** The controller (BitrateTarget). */
    public Object m;

    public BitrateAdapter(BitrateTarget controller) {
        this.m = controller;
    }
}
