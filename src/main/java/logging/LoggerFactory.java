/*
 * Fans logging out globally. A Logger carries only its tag and sends every line through print to
 * each Printer, in the order the printers were added. Until a printer is added, lines go nowhere.
 */
package logging;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tagged loggers that hand every line to the printers added at start (logcat, a log file).
 */
public class LoggerFactory {

    /**
     * Copy-on-write lets add run while another thread loops in print, with no
     * ConcurrentModificationException.
     */
    private static final List<Printer> printers = new CopyOnWriteArrayList<>();

    /** Where log lines go. */
    public interface Printer {
        void println(int priority, String tag, String message);
    }

    public static void add(Printer printer) {
        printers.add(printer);
    }

    public static Logger getLogger(String tag) {
        return new Logger(tag);
    }

    static void print(int priority, String tag, String message) {
        for (Printer printer : printers) {
            printer.println(priority, tag, message);
        }
    }

    public static class Logger {
        private final String tag;

        Logger(String tag) {
            this.tag = tag;
        }

        public void log(String message) {
            print(Log.DEBUG, tag, message);
        }

        public void error(String message) {
            print(Log.ERROR, tag, message);
        }

        public void error(Throwable throwable, String message) {
            // The stack trace follows the message after a newline, so each printer gets both as
            // one entry.
            print(Log.ERROR, tag, message + "\n" + Log.getStackTraceString(throwable));
        }

        public void logError(Throwable throwable, String message) {
            error(throwable, message);
        }
    }
}
