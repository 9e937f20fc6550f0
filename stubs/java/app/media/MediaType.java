// Stand-in for the streaming engine's media frame kind.
package app.media;

public enum MediaType {
    VIDEO,
    AUDIO
}
