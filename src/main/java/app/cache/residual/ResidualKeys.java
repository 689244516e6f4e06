/*
 * Derives hashed cache keys from strings. encodeKey MD5-hashes a whole string placed between
 * keyPrefix and keySuffix. toCacheName splits a delimited string, lowercases and hashes each
 * segment, joins the hashes with '+', and passes the joined text with keySeparator to
 * CryptoUtils.encryptToHex. ResidualScanner hashes installed package names with encodeKey.
 */
package app.cache.residual;

import android.text.TextUtils;

import app.core.StringDecryptor;
import app.crypto.CryptoUtils;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ResidualKeys {

    private static final String markerPrefix = StringDecryptor.decrypt("");
    private static final String emptyMarker = StringDecryptor.decrypt("");
    private static final String reservedC = StringDecryptor.decrypt("");
    private static final String reservedD = StringDecryptor.decrypt("");
    private static final String reservedE = StringDecryptor.decrypt("");
    private static final String reservedF = StringDecryptor.decrypt("");
    private static final String reservedG = StringDecryptor.decrypt("");
    private static final String reservedH = StringDecryptor.decrypt("");
    private static final String reservedI = StringDecryptor.decrypt("");
    private static final String reservedJ = StringDecryptor.decrypt("");
    private static final String reservedK = StringDecryptor.decrypt("");
    private static final String reservedL = StringDecryptor.decrypt("");
    private static final String keyPrefix = StringDecryptor.decrypt("");
    private static final String keySuffix = StringDecryptor.decrypt("");
    private static final String keySeparator = StringDecryptor.decrypt("");
    private static final String reservedP = StringDecryptor.decrypt("");

    // Hashes every non-empty segment and joins the hashes with '+'.
    private static final String encodeSegments(String k) {
        // Exactly one leading character is removed when the input starts with the matched prefix.
        if (StringDecryptor.startsWith(k, StringDecryptor.decrypt(""))) {
            k = k.substring(1);
            Intrinsics.checkNotNullExpressionValue(k, StringDecryptor.decrypt(""));
        }
        // Null or empty input, including input left empty after stripping, yields an empty string
        // with no hashing.
        if (TextUtils.isEmpty(k)) return "";
        String[] s = (String[]) StringsKt.split(k, new String[]{StringDecryptor.decrypt("")}, false, 0).toArray(new String[0]);
        if (s == null) throw new NullPointerException(StringDecryptor.decrypt(""));
        StringBuilder buf = new StringBuilder();
        int i = 0;
        // A '+' follows every piece except the last, even an empty piece. Pieces ["a", "", "b"]
        // give hash(a) + "++" + hash(b), and a trailing empty piece leaves a trailing '+'.
        for (; i < s.length; i++) {
            if (!TextUtils.isEmpty(s[i])) {
                // Segments are lowercased before hashing, so "Foo" and "foo" give the same hash;
                // encodeKey does not lowercase.
                buf.append(CryptoUtils.md5Hex(keyPrefix + CryptoUtils.toLowerCase(s[i]) + keySuffix));
            }
            if (i != s.length - 1) {
                buf.append('+');
            }
        }
        String out = buf.toString();
        Intrinsics.checkNotNullExpressionValue(out, StringDecryptor.decrypt(""));
        return out;
    }

    public static final String toCacheName(String k) {
        Intrinsics.checkNotNullParameter(k, StringDecryptor.decrypt(""));
        // The joined segment hashes go with keySeparator to encryptToHex. A null result throws
        // NullPointerException at checkNotNull.
        String out = CryptoUtils.encryptToHex(encodeSegments(k), keySeparator);
        Intrinsics.checkNotNull(out);
        return out;
    }

    public static final String encodeKey(String k) {
        Intrinsics.checkNotNullParameter(k, StringDecryptor.decrypt(""));
        // The string is hashed as given, case kept, inside the same prefix and suffix
        // encodeSegments uses, so both agree only for lowercase input.
        String out = CryptoUtils.md5Hex(keyPrefix + k + keySuffix);
        Intrinsics.checkNotNull(out);
        return out;
    }
}
