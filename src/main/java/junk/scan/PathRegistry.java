/*
 * Holds one process-wide set of path strings. setPaths replaces the whole set under two locks: the
 * instance monitor and the Kotlin class object.
 */
package junk.scan;

import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Intrinsics;

public final class PathRegistry {
    public static final PathRegistry INSTANCE = new PathRegistry();

    private static final HashSet<String> paths = new HashSet<>();

    private PathRegistry() {
    }

    public final HashSet<String> getPaths() {
        // Returns the shared set itself, so callers see each later replacement.
        return paths;
    }

    public final synchronized void setPaths(Set<String> paths) {
        Intrinsics.checkNotNullParameter(paths, "paths");
        synchronized (Reflection.getOrCreateKotlinClass(PathRegistry.class)) {
            PathRegistry.paths.clear();
            PathRegistry.paths.addAll(paths);
        }
    }
}
