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
}
