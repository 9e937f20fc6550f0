// Stand-in for the ad-consent SDK's form dependency supplier: plain, it keeps what it supplies from.
package consent;

import support.ActivityHolder;

public final class FormSupplier {
    public final ActivityHolder holder;
    public final int kind;

    public FormSupplier(ActivityHolder holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }
}
