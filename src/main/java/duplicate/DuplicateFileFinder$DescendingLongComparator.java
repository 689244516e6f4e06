/*
 * Orders kotlin Pairs by their Long first value, largest first, by passing the two arguments to
 * compareValues in swapped order.
 */
package duplicate;

import kotlin.Pair;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class DuplicateFileFinder$DescendingLongComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues((Long) ((Pair) second).getFirst(), (Long) ((Pair) first).getFirst());
    }
}
