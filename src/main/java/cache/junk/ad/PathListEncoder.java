/*
 * Turns a path into a '+'-joined list of salted MD5 hashes, one per segment, so it can be compared
 * with stored hashed paths. One leading marker character is stripped, the rest is split on a fixed
 * separator, and each non-empty segment is lowercased and hashed.
 */
package cache.junk.ad;

import kotlin.text.StringsKt;
import android.text.TextUtils;

import app.core.StringDecryptor;
import app.crypto.CryptoUtils;

import kotlin.jvm.internal.Intrinsics;

/**
 * 路径名称部分加密
 */
public final class PathListEncoder {
    private static final String firstText = StringDecryptor.decrypt("");
    private static final String secondText = StringDecryptor.decrypt("");
    private static final String thirdText = StringDecryptor.decrypt("");
    private static final String fourthText = StringDecryptor.decrypt("");
    private static final String fifthText = StringDecryptor.decrypt("");
    private static final String sixthText = StringDecryptor.decrypt("");
    private static final String seventhText = StringDecryptor.decrypt("");
    private static final String eighthText = StringDecryptor.decrypt("");
    /**
     * saltPrefix and saltSuffix wrap each lowercased segment before it is hashed.
     */
    private static final String saltPrefix = StringDecryptor.decrypt("");
    private static final String saltSuffix = StringDecryptor.decrypt("");
    private static final String eleventhText = StringDecryptor.decrypt("");
    private static final String twelfthText = StringDecryptor.decrypt("");

    public static final String encodePathList(String paths) {
        Intrinsics.checkNotNullParameter(paths, StringDecryptor.decrypt(""));
        String leading = StringDecryptor.decrypt("");
        // Removes exactly one character when the path starts with the leading marker.
        if (StringsKt.startsWith(paths, leading, false)) {
            paths = paths.substring(1);
            Intrinsics.checkNotNullExpressionValue(paths, StringDecryptor.decrypt(""));
        }

        String result;
        String hashed;
        String[] list;

        // A path that is empty after stripping yields an empty string.
        if (TextUtils.isEmpty(paths)) {
            result = "";
        } else {
            list = new String[]{StringDecryptor.decrypt("")};
            // A limit of 0 keeps every piece, including empty pieces between or after separators.
            Object array = StringsKt.split(paths, list, false, 0).toArray(new String[0]);
            if (array == null) {
                throw new NullPointerException(StringDecryptor.decrypt(""));
            }

            list = (String[]) array;
            StringBuilder builder = new StringBuilder();

            for (int index = 0; index < list.length; ++index) {

                String segment = list[index];
                if (!TextUtils.isEmpty(segment)) {
                    // Lowercasing first makes the hash ignore case, so "Ads" and "ads" encode the
                    // same.
                    hashed = CryptoUtils.toLowerCase(segment);
                    hashed = CryptoUtils.md5Hex(saltPrefix + hashed + saltSuffix);
                    builder.append(hashed);
                }

                // A '+' follows every segment but the last, even an empty one. For example, three
                // pieces "a", "", "b" give hashA, then "++", then hashB, which keeps each segment
                // in its position.
                if (index != list.length - 1) {
                    builder.append('+');
                }
            }

            String joined = builder.toString();
            Intrinsics.checkNotNullExpressionValue(joined, StringDecryptor.decrypt(""));
            result = joined;
        }

        return result;
    }
}
