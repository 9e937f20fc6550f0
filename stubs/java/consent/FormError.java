// Stand-in for the ad-consent SDK's form error: plain message and code.
package consent;

public final class FormError {
    public final String message;
    public final int code;

    public FormError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public final FormError build() {
        return this;
    }
}
