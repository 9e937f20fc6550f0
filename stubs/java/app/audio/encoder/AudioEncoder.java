// Stand-in for the streaming engine's AAC encoder: plain, takes PCM frames and produces no output.
package app.audio.encoder;

import app.audio.data.AudioFrame;
import app.audio.input.AudioFrameListener;
import media.MediaEncoder;

public class AudioEncoder extends MediaEncoder {
    /** Gets the encoded frames. */
    public final AudioFrameListener listener;

    public AudioEncoder(AudioFrameListener listener) {
        super("AudioEncoder");
        this.listener = listener;
    }

    /** Plain: the frame is dropped. */
    public void queueFrame(AudioFrame frame) {
    }
}
