// Stand-in for the ad-consent SDK's lazy provider: plain; the stand-in builds its objects up front,
// so get() hands back the value the provider was made with.
package consent;

public final class Lazy {
    public final Object value;

    public Lazy(Object value) {
        this.value = value;
    }

    public static Lazy of(Object value) {
        return new Lazy(value);
    }

    public final Object get() {
        return value;
    }
}
