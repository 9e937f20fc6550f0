// Stand-in for the streaming engine's audio input listener.
package app.audio.input;

import app.audio.data.AudioFrame;

public interface AudioFrameListener {
    void onPacket(AudioFrame frame);
}
