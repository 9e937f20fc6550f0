// Stand-in for the streaming engine's RTMP video info: size and rotation sent in the stream metadata.
package y1;

public class r_2 {
    /** Width, height and rotation in degrees. */
    public int q, r, s;
}
