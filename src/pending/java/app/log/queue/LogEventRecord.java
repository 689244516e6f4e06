/*
 * Holds one log call as plain data: time, level, source, logger and thread names, message,
 * arguments and throwable. Fields are package-private, so code in this package reads them
 * directly; only the source has a getter.
 */
package app.log.queue;

import app.log.Marker;
import app.log.support.NamedSource;

public class LogEventRecord implements LogEvent {
    long timestamp;
    Level level;
    NamedSource source;
    String message;
    Object[] arguments;
    Throwable throwable;

    String loggerName;
    String threadName;

    public NamedSource getSource(){ return source; }

    public void setArguments(Object[] arguments) {
        this.arguments = arguments;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void setSource(NamedSource source) {
        this.source = source;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    /**
     * The marker is accepted but not kept, so records carry none.
     */
    public void setMarker(Marker marker) {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public void setThrowable(Throwable t) {
        this.throwable = t;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
