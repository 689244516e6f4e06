/*
 * Holds the fixed settings that LoggerAdapter reads, built through Builder. The defaults are:
 * thread name on, two caller frames, no offset, empty tag prefix, output to logcat. build copies
 * the builder's current values, so setter calls made later do not change a config already built.
 */
package logging;

/**
 * How a LoggerAdapter formats lines: thread name, caller frames, a tag prefix, and where lines go.
 */
public class LoggerConfig {
    /**
     * Package-private so that LoggerAdapter reads the fields directly.
     */
    final boolean showThread;
    final int methodCount;
    final int methodOffset;
    final String tag;
    final LoggerFactory.Printer printer;

    private LoggerConfig(Builder builder) {
        showThread = builder.showThread;
        methodCount = builder.methodCount;
        methodOffset = builder.methodOffset;
        tag = builder.tag;
        printer = builder.printer;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean showThread = true;
        private int methodCount = 2;
        private int methodOffset;
        private String tag = "";
        /**
         * Log.println has the same (priority, tag, message) shape as Printer, so logcat is used
         * unless setPrinter replaces it.
         */
        private LoggerFactory.Printer printer = android.util.Log::println;

        public Builder setShowThread(boolean showThread) {
            this.showThread = showThread;
            return this;
        }

        public Builder setMethodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public Builder setMethodOffset(int methodOffset) {
            this.methodOffset = methodOffset;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPrinter(LoggerFactory.Printer printer) {
            this.printer = printer;
            return this;
        }

        public LoggerConfig build() {
            return new LoggerConfig(this);
        }
    }
}
