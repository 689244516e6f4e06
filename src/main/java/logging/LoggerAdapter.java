/*
 * A Printer that decorates each line before passing it on. The thread name comes first in
 * brackets, then the caller frames, then the message. The config's tag is put in front of the
 * caller's tag.
 */
package logging;

/**
 * Formats log lines by its config (tag prefix, thread, caller frames) and hands them to the
 * config's printer.
 */
public class LoggerAdapter implements LoggerFactory.Printer {
    private final LoggerConfig config;

    public LoggerAdapter(LoggerConfig config) {
        this.config = config;
    }

    @Override
    public void println(int priority, String tag, String message) {
        StringBuilder text = new StringBuilder();
        if (config.showThread) {
            text.append('[').append(Thread.currentThread().getName()).append("] ");
        }
        if (config.methodCount > 0) {
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The first 4 frames plus methodOffset are skipped. Both bounds are clamped to the
            // trace length, so a short stack yields no frames. Example: methodCount 2, offset 0
            // and 10 frames print frames 4 and 5.
            int start = Math.min(trace.length, 4 + config.methodOffset);
            int end = Math.min(trace.length, start + config.methodCount);
            for (int i = start; i < end; i++) {
                text.append(trace[i].getClassName()).append('.').append(trace[i].getMethodName())
                        .append(" (").append(trace[i].getLineNumber()).append(") ");
            }
        }
        text.append(message);
        // A null or empty prefix leaves the tag unchanged; prefix "App" with tag "Net" gives
        // "App-Net".
        String fullTag = config.tag == null || config.tag.isEmpty() ? tag : config.tag + "-" + tag;
        config.printer.println(priority, fullTag, text.toString());
    }
}
