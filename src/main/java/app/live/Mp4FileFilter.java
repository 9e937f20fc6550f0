/*
 * Accepts only names ending in the lowercase suffix .mp4; the check is case-sensitive, so .MP4 is
 * rejected.
 */
package app.live;

import java.io.File;
import java.io.FilenameFilter;

public final class Mp4FileFilter implements FilenameFilter {
    @Override
    public final boolean accept(final File dir, final String name) {
        return name.endsWith(".mp4");
    }
}
