// Stand-in for the streaming engine's bitrate adapter state (the app's b(long) does the adapting).
package app.stream;

public class BitrateAdapter {
    /** Maximum and current target bitrate, running average, reports counted. */
    public int maxBitrate, targetBitrate, averageBitrate, reportCount;
    /** The controller (BitrateTarget). */
    public Object controller;

    public BitrateAdapter(BitrateTarget controller) {
        this.controller = controller;
    }
}
