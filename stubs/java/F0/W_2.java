// Stand-in for the ad-consent SDK's consent information: plain, it answers that no consent is
// required (status 2) and that it is ready, and keeps the request state its callers set.
package F0;

import consent.FormComponent;
import q0.i_2;

public final class W_2 {
    public final FormComponent b;
    public final n_2 c;
    public final Object d = new Object();
    public final Object e = new Object();
    /** Set once a consent request was made (guarded by d). */
    public boolean f;
    /** Set while a retry request is running (guarded by e). */
    public boolean g;
    public i_2 h;

    public W_2(FormComponent b, n_2 c) {
        this.b = b;
        this.c = c;
    }

    public final boolean isReady() {
        return true;
    }

    public final int b() {
        return 2;
    }

    public final boolean c() {
        synchronized (d) {
            return f;
        }
    }
}
