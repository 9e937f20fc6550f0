// Stand-in for the support library's file-provider path strategy: the roots (name -> folder) that
// one provider authority may serve, read by androidx.core.content.FileProvider.
package provider;

import java.util.HashMap;

public final class ProviderInfo {
    public final String authority;
    public final HashMap roots = new HashMap();

    public ProviderInfo(String authority) {
        this.authority = authority;
    }

    /** True when path is root itself or lies below it. */
    public static boolean contains(String path, String root) {
        return path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/");
    }
}
