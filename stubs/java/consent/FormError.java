// Stand-in for the ad-consent SDK's form error: plain; made with a message and code that nobody reads.
package consent;

public final class FormError {
    public FormError(String message, int code) {
    }

    public final FormError build() {
        return this;
    }
}
