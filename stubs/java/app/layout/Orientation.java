// Stand-in for the streaming engine's video source orientation.
package app.layout;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
