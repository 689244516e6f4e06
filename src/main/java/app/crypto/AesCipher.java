/*
 * Encrypts and decrypts byte arrays with AES/CBC/PKCS5Padding, deriving both key and IV from one
 * string through CryptoUtils. encrypt and decrypt differ only in the cipher mode they pass to a
 * shared routine. That routine turns any failure into a null result instead of an exception, so
 * callers must check for null.
 */
package app.crypto;

import kotlin.text.Charsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;

public final class AesCipher {
    /**
     * The single shared instance is built in the static block, and the private constructor keeps
     * other instances from being made.
     */
    public static final AesCipher instance;

    private AesCipher() {
    }

    static {
        AesCipher aesCipher = new AesCipher();
        instance = aesCipher;
    }

    public final byte[] encrypt(byte[] data, String key) {
        Intrinsics.checkNotNullParameter(data, "input");
        Intrinsics.checkNotNullParameter(key, "key");
        // Mode 1 is Cipher.ENCRYPT_MODE; decrypt passes 2, which is Cipher.DECRYPT_MODE.
        return crypt(data, key, 1);
    }

    public final byte[] decrypt(byte[] data, String key) {
        Intrinsics.checkNotNullParameter(data, "input");
        Intrinsics.checkNotNullParameter(key, "key");
        return crypt(data, key, 2);
    }

    // AES key is the MD5 of the key string; the IV is the second half of its hex MD5.
    private final byte[] crypt(byte[] data, String key, int opMode) {
        try {
            byte[] md5Bytes = CryptoUtils.md5Bytes(key);
            SecretKeySpec secretKeySpec = new SecretKeySpec(md5Bytes, "AES");
            String md5Hex = CryptoUtils.md5Hex(key);
            Intrinsics.checkNotNull(md5Hex);
            // The hex digest is always 32 characters, so its last 16 ASCII characters give exactly
            // the 16 bytes an AES IV needs. The 16-byte digest likewise gives a 128-bit key.
            String substring = md5Hex.substring(16);
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String).substring(startIndex)");
            byte[] bytes = substring.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(bytes);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(opMode, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            // This also covers a padding failure during decryption and a null digest rejected
            // above.
            return null;
        }
    }
}
