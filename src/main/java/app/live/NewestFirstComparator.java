/*
 * Orders files by last-modified time, newest first, by comparing the second argument's time
 * against the first's.
 */
package app.live;

import java.io.File;
import java.util.Comparator;

public final class NewestFirstComparator implements Comparator {
    @Override
    public final int compare(final Object o, final Object o2) {
        return Long.compare(((File) o2).lastModified(), ((File) o).lastModified());
    }
}
