// Stand-in for the ad-consent SDK's consent information: plain, it answers that no consent is
// required (status 2) and that it is ready, and keeps the request state its callers set.
package consent;

public final class LiveForm {
    public final FormComponent component;
    public final FormRegistry registry;
    public final Object requestLock = new Object();
    public final Object retryLock = new Object();
    /** Set once a consent request was made (guarded by requestLock). */
    public boolean requested;
    /** Set while a retry request is running (guarded by retryLock). */
    public boolean retrying;
    public RequestParameters parameters;

    public LiveForm(FormComponent component, FormRegistry registry) {
        this.component = component;
        this.registry = registry;
    }

    public final boolean isReady() {
        return true;
    }

    public final int getConsentStatus() {
        return 2;
    }

    public final boolean wasRequested() {
        synchronized (requestLock) {
            return requested;
        }
    }
}
