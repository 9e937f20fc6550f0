// Stand-in for the ad-consent SDK's "consent information update failed" listener: plain; the
// stand-in request never fails, so nothing calls it there.
package callbacks;

public interface FormCallback {
    void onSkipped();
}
