package app.cache;

import hi.Pair2;
import hi.PairFactory;

import ii.m_2;

import nr.StringDecryptor;

import java.util.List;

/**
 * Holds three fixed lists of decrypted string pairs.
 */
public final class PairLists {

    private static final List<Pair2<String, String>> primaryPairs;
    public static final List<Pair2<String, String>> getPrimaryPairs() {
        return primaryPairs;
    }

    private static final List<Pair2<String, String>> tertiaryPairs;
    public static final List<Pair2<String, String>> getTertiaryPairs() {
        return tertiaryPairs;
    }

    private static final List<Pair2<String, String>> secondaryPairs;
    public static final List<Pair2<String, String>> getSecondaryPairs() {
        return secondaryPairs;
    }

    static {

        /**
         * First set of string pairs
         */
        final var primaryPairList = new Pair2[] {
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            )
        };
        primaryPairs = m_2.n(primaryPairList);

        /**
         * Second set of string pairs
         */
        final var secondaryPairList = new Pair2[] {
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt(""))
        };
        secondaryPairs = m_2.n(secondaryPairList);

        /**
         * Third set of string pairs
         */
        final var tertiaryPairList = new Pair2[] {
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt("")
            ),
            PairFactory.create(
                StringDecryptor.decrypt(""),
                StringDecryptor.decrypt(""))
        };
        tertiaryPairs = m_2.n(tertiaryPairList);
    }
}
