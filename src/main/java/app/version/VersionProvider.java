package app.version;

import app.compat.VersionCompat;

/**
 * Version provider.
 *
 */
public final class VersionProvider {

    /** A VersionProvider instance. */
    public static final VersionProvider INSTANCE = new VersionProvider();

    /**
     * Returns the current version.
     *
     * @return the version
     */
    public final int getVersion() {
        // Delegates on every call; this class caches no value.
        return VersionCompat.getVersion();
    }
}
