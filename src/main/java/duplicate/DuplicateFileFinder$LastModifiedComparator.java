/*
 * Orders Files by last-modified time, oldest first; lastModified returns 0 for missing files, so
 * those sort to the front.
 */
package duplicate;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DuplicateFileFinder$LastModifiedComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((File) first).lastModified(), ((File) second).lastModified());
    }
}
