/*
 * Reports the JVM's free and currently allocated heap in megabytes, dividing the Runtime byte
 * counts by 1024 twice.
 */
package format2;

public class MemoryUtils {
    public static float getFreeMemoryMb() {
        return Runtime.getRuntime().freeMemory() / 1024.0f / 1024.0f;
    }

    public static float getTotalMemoryMb() {
        return Runtime.getRuntime().totalMemory() / 1024.0f / 1024.0f;
    }
}
