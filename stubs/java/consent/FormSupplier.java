// Stand-in for the ad-consent SDK's form dependency supplier: plain type; nothing is supplied from it.
package consent;

import support.ActivityHolder;

public final class FormSupplier {
    public FormSupplier(ActivityHolder holder, int kind) {
    }
}
