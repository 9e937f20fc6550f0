// Stand-in for the streaming engine's bitrate controller target: the stream whose bitrate is adapted.
package q1;

import app.stream.StreamSession;

public class a_2 {
    public final StreamSession a;

    public a_2(StreamSession stream) {
        this.a = stream;
    }
}
