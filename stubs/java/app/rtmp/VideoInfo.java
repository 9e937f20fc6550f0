// Stand-in for the streaming engine's RTMP video info: size and rotation sent in the stream metadata.
package app.rtmp;

public class VideoInfo {
    /** Width, height and rotation in degrees. */
    public int width, height, rotation;
}
