// Stand-in for the ad-consent SDK's "consent information updated" listener: plain, called on the
// main thread once a consent request has answered.
package callbacks;

public interface FormListener {
    void onStart();
}
