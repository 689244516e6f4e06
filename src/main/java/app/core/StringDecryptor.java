package app.core;

/**
 * Where the code hid its own strings, it passes them through decrypt. The hidden texts are not in
 * these sources and nothing is decoded here: decrypt returns its argument unchanged.
 */
public final class StringDecryptor {
    private StringDecryptor() {
    }

    public static String decrypt(String text) {
        return text;
    }

    // Name tests against a hidden rule: a rule that is blank here matches no name.
    public static boolean startsWith(String name, String rule) {
        return !rule.isEmpty() && name.startsWith(rule);
    }

    public static boolean endsWith(String name, String rule) {
        return !rule.isEmpty() && name.endsWith(rule);
    }

    public static boolean contains(String name, String rule) {
        return !rule.isEmpty() && name.contains(rule);
    }
}
