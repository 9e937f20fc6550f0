/*
 * Zero-argument factory whose kind picks what invoke produces from the owning session. Kinds 0 and
 * 1 build video encoders bound to the session's stream or recording video listener, and kind 2
 * builds an audio encoder. Any other kind stops an active stream and returns Unit instead of an
 * object.
 */
package app.stream2;

import kotlin.Unit;

import app.audio.encoder.AudioEncoder;
import app.stream.StreamSession;
import app.video.VideoEncoder;

import kotlin.jvm.functions.Function0;

public final class StreamSupplier implements Function0 {

    public final int kind;

    public final StreamSession owner;

    public StreamSupplier(StreamSession owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
                case 0:
                    return new VideoEncoder(owner.videoListener);

                case 1:
                    return new VideoEncoder(owner.recordVideoListener);

                case 2:
                    return new AudioEncoder(owner.audioListener);

                default:
                    {
                        var session = owner;
                        // When the session isn't streaming, nothing is stopped and Unit is still
                        // returned.
                        if (session.streaming) {
                            session.stopStream(true);
                        }
                        return Unit.INSTANCE;
                    }
        }
    }
}
