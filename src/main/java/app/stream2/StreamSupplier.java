package app.stream2;

import U1.i_2;

import app.audio.encoder.AudioEncoder;
import app.stream.StreamSession;
import app.video.VideoEncoder;

import g2.a_2;

public final class StreamSupplier implements a_2 {

    public final int kind;

    public final StreamSession owner;

    public StreamSupplier(StreamSession owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object b() {
        // kind picks the result: 0 and 1 build video encoders on the stream and recording
        // listeners, and 2 builds an audio encoder.
        switch (kind) {
                case 0:
                    return new VideoEncoder(owner.videoListener);

                case 1:
                    return new VideoEncoder(owner.recordVideoListener);

                case 2:
                    return new AudioEncoder(owner.audioListener);

                default:
                    {
                        // Any other kind builds nothing: it stops the stream only if one is
                        // running.
                        var session = owner;
                        if (session.streaming) {
                            session.stopStream(true);
                        }
                        return i_2.a;
                    }
        }
    }
}
