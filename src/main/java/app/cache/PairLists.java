/*
 * Builds three constant lists of string pairs a single time, when the class is first initialized,
 * and hands them out through static getters. The static initializer builds each list from 23
 * pairs. Each pair is made by passing two StringDecryptor.decrypt results to TuplesKt.to, so the
 * first call gives Pair.first and the second gives Pair.second. Nothing is recomputed afterwards:
 * every getter returns the list stored during that initialization. The JVM's class-initialization
 * lock makes any thread that calls a getter wait until all three lists have been assigned.
 */
package app.cache;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import app.core.StringDecryptor;

import java.util.List;

/**
 * Holds three fixed lists of decrypted string pairs.
 */
public final class PairLists {

    /**
     * Assigned exactly once, in the static initializer, to a list of 23 pairs. Because the field
     * is static final it cannot be reassigned, so every caller shares this one instance.
     */
    private static final List<Pair<String, String>> primaryPairs;
    /**
     * Returns the stored list itself, not a new one per call. The first call to any getter here
     * triggers class initialization, which runs all 138 decrypt calls (3 lists × 23 pairs × 2
     * strings), including those for the other two lists.
     */
    public static final List<Pair<String, String>> getPrimaryPairs() {
        return primaryPairs;
    }

    /**
     * Declared second but filled last. The initializer builds primary, then secondary, then this
     * list, so its pairs come from decrypt calls 93 through 138.
     */
    private static final List<Pair<String, String>> tertiaryPairs;
    /**
     * Same contract as the other getters: it returns the shared tertiary list and never triggers a
     * rebuild.
     */
    public static final List<Pair<String, String>> getTertiaryPairs() {
        return tertiaryPairs;
    }

    /**
     * Declared third but built second in the initializer. Its 23 pairs come from decrypt calls 47
     * through 92, after the primary list's 46 calls.
     */
    private static final List<Pair<String, String>> secondaryPairs;
    /**
     * Same contract as the other getters: it returns the shared secondary list and never triggers
     * a rebuild.
     */
    public static final List<Pair<String, String>> getSecondaryPairs() {
        return secondaryPairs;
    }

    static {

        /**
         * First set of string pairs
         */
        final var primaryPairList = new Pair[] {
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            )
        };
        // The array is a raw Pair[], so the compiler cannot check that its elements are
        // Pair<String, String>; this assignment to the generic field goes through an unchecked
        // conversion. Java evaluates array initializer elements left to right, and each
        // TuplesKt.to argument in order. As a result, the 46 decrypt calls above run in source
        // order, first value then second, for pairs 0 to 22.
        primaryPairs = CollectionsKt.listOf(primaryPairList);

        /**
         * Second set of string pairs
         */
        final var secondaryPairList = new Pair[] {
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt(""))
        };
        // Built the same way as the primary list. Index order follows source order, so the first
        // TuplesKt.to entry above becomes element 0 and the last becomes element 22. Reordering
        // entries changes what index-based callers receive.
        secondaryPairs = CollectionsKt.listOf(secondaryPairList);

        /**
         * Third set of string pairs
         */
        final var tertiaryPairList = new Pair[] {
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            TuplesKt.to(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt(""))
        };
        // This is the initializer's last assignment. If any of the 138 decrypt calls before it
        // throws, none of the three fields becomes usable. Class initialization fails with
        // ExceptionInInitializerError, and any later access to the class throws
        // NoClassDefFoundError instead of trying again.
        tertiaryPairs = CollectionsKt.listOf(tertiaryPairList);
    }
}
