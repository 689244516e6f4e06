/*
 * Appends each log line to log.txt as time, numeric priority, tag and message. The file is opened
 * and closed on every call.
 */
package logging;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines, with time and tag, to log.txt in a folder (the app's cache folder).
 */
public class LogFileWriter implements LoggerFactory.Printer {
    private final File file;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public LogFileWriter(String dir) {
        this.file = new File(dir, "log.txt");
    }

    /**
     * synchronized keeps lines from different threads whole and guards the shared
     * SimpleDateFormat, which is not thread-safe. A failed write is only printed and the line is
     * lost.
     */
    @Override
    public synchronized void println(int priority, String tag, String message) {
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(format.format(new Date()) + " " + priority + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
