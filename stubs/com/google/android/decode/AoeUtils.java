/*
 * Stand-in for com.google.android.decode.AoeUtils (a private decoder with no public artifact). It holds
 * no decoder: b() decodes nothing and leaves the target file as the caller made it.
 */
package com.google.android.decode;

public final class AoeUtils {
    private AoeUtils() {
    }

    public static void b(String sourcePath, String targetPath) {
    }
}
