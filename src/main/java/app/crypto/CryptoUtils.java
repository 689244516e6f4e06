/*
 * Static helpers for hashing and for AES-wrapped text. They produce MD5 as raw bytes or lowercase
 * hex, lowercase ASCII letters, and encrypt text to hex or decrypt it from hex or Base64 through
 * AesCipher.instance and HexCodec.instance. Text becomes bytes as UTF-8 in both directions. The
 * hashing and cipher paths report failure by returning null rather than throwing.
 */
package app.crypto;

import android.util.Base64;

import kotlin.text.Charsets;

import java.security.MessageDigest;

import kotlin.jvm.internal.Intrinsics;

public final class CryptoUtils {
    // Lowercases ASCII letters only.
    public static final String toLowerCase(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        // An empty input is returned as the same instance, without copying.
        if (str.length() == 0) {
            return str;
        }
        char[] charArray = str.toCharArray();
        Intrinsics.checkNotNullExpressionValue(charArray, "this as java.lang.String).toCharArray()");
        int length = charArray.length;
        for (int i = 0; i < length; i++) {
            char c = charArray[i];
            // Only 'A' to 'Z' (65 to 90) move up by 32 to 'a' to 'z'. For example, "ÀB1" becomes
            // "Àb1", while String.toLowerCase would also change the accented letter.
            if ((65 <= c && c < 91)) {
                charArray[i] = (char) (c + 32);
            }
        }
        return new String(charArray);
    }

    /**
     * Yields 32 lowercase hex characters from the 16-byte digest, or null if the digest can't be
     * computed.
     */
    public static final String md5Hex(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            byte[] digest = instance.digest(bytes);
            HexCodec hexCodec = HexCodec.instance;
            Intrinsics.checkNotNullExpressionValue(digest, "digest");
            return hexCodec.toHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Computes the same digest as md5Hex but returns the raw 16 bytes.
     */
    public static final byte[] md5Bytes(String str) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            byte[] bytes = str.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            return instance.digest(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final String encryptToHex(String str, String key) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        AesCipher aesCipher = AesCipher.instance;
        byte[] bytes = str.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        byte[] encrypt = aesCipher.encrypt(bytes, key);
        // A null here means AesCipher caught a failure, so it is passed on rather than hexed.
        if (encrypt == null) {
            return null;
        }
        // PKCS5 padding rounds the ciphertext up to a multiple of 16 bytes, so a 5-byte input
        // gives 32 hex characters and a 16-byte input gives 64.
        return hexOf(encrypt);
    }

    public static final String hexOf(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "<this>");
        return HexCodec.instance.toHex(bytes);
    }

    public static final String decryptHex(String str, String key) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            AesCipher aesCipher = AesCipher.instance;
            // A non-hex character throws IllegalArgumentException, which the catch turns into
            // null. An odd-length string silently drops its last character.
            byte[] hexToBytes = HexCodec.instance.hexToBytes(str);
            byte[] decrypt = aesCipher.decrypt(hexToBytes, key);
            if (decrypt == null) {
                return null;
            }
            return new String(decrypt, Charsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final String decryptBase64(String str, String key) {
        Intrinsics.checkNotNullParameter(str, "<this>");
        Intrinsics.checkNotNullParameter(key, "key");
        try {
            AesCipher aesCipher = AesCipher.instance;
            // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException, which the
            // catch turns into null.
            byte[] decode = Base64.decode(str, 0);
            Intrinsics.checkNotNullExpressionValue(decode, "decode(this, Base64.DEFAULT)");
            byte[] decrypt = aesCipher.decrypt(decode, key);
            if (decrypt == null) {
                return null;
            }
            return new String(decrypt, Charsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
