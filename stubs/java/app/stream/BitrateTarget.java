// Stand-in for the streaming engine's bitrate controller target: the stream whose bitrate is adapted.
package app.stream;

public class BitrateTarget {
    public final StreamSession stream;

    public BitrateTarget(StreamSession stream) {
        this.stream = stream;
    }
}
