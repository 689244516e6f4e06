/*
 * Turns each logging call into a LogEventRecord and adds it to a queue supplied by the caller
 * instead of writing output. The public methods route through a few private helpers that decide
 * which value becomes the throwable and which become arguments, and each helper ends in enqueue.
 * Every level reports itself enabled, so no call is filtered here. Thread safety and capacity are
 * those of the queue passed in.
 */
package app.log.queue;

import java.util.Queue;

import app.log.Logger;
import app.log.Marker;
import app.log.support.LogArguments;
import app.log.support.NamedSource;

public class QueuedLogger implements Logger {

    String loggerName;
    NamedSource delegate;
    /**
     * Shared with whoever created the logger; this class only adds records and never removes them.
     */
    Queue<LogEventRecord> events;

    public QueuedLogger(NamedSource src, Queue<LogEventRecord> buffer) {
        this.delegate = src;
        // The name is copied here once and reused for every record.
        this.loggerName = src.getName();
        this.events=buffer;
    }

    private void logWithArgs(Level l, Marker m, String s, Object[] args) {
        // When extractThrowable finds a throwable, the stripped array goes out as arguments and
        // the throwable on its own; otherwise the array passes through as given, possibly null or
        // empty.
        Throwable t = LogArguments.extractThrowable(args);
        if (t != null) {
            Object[] rem = LogArguments.stripThrowable(args);
            enqueue(l, m, s, rem, t);
        } else {
            enqueue(l, m, s, args, null);
        }
    }

    private void logThrowable(Level l, Marker m, String s, Throwable t) {
        enqueue(l, m, s, null, t);
    }

    private void logSingle(Level l, Marker m, String s, Object arg) {
        // Always a one-element array, so an argument that is a Throwable but typed as Object stays
        // an argument.
        enqueue(l, m, s, new Object[]{arg}, null);
    }

    private void enqueue(Level l, Marker m, String s, Object[] args, Throwable t) {
        LogEventRecord n = new LogEventRecord();
        // The time and thread name are taken at the call, on the calling thread, not when the
        // queue is drained.
        n.setTimestamp(System.currentTimeMillis());
        n.setLevel(l);
        n.setSource(delegate);
        n.setLoggerName(loggerName);
        n.setMarker(m);
        n.setMessage(s);
        n.setThreadName(Thread.currentThread().getName());
        n.setArguments(args);
        n.setThrowable(t);
        // Queue.add throws IllegalStateException if a bounded queue is full, so that failure
        // reaches the caller of the logging method.
        events.add(n);
    }

    // a Throwable as second argument is recorded as the event's throwable
    private void logPair(Level l, Marker m, String s, Object arg1, Object arg2) {
        // Example: warn("a {}", 5, ex) stores arguments [5] and throwable ex; warn("a {} {}", 5,
        // 6) stores [5, 6] and no throwable.
        if (arg2 instanceof Throwable) {
            enqueue(l, m, s, new Object[]{arg1}, (Throwable) arg2);
        } else {
            enqueue(l, m, s, new Object[]{arg1, arg2}, null);
        }
    }

    @Override
    public void error(String msg, Throwable t) {
        logThrowable(Level.ERROR, null, msg, t);
    }

    @Override
    public void debug(String msg) {
        // Message-only calls go through logThrowable with a null throwable, so such records have
        // null arguments rather than an empty array.
        logThrowable(Level.DEBUG, null, msg, null);
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        logPair(Level.DEBUG, null, format, arg1, arg2);
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public void error(String msg) {
        logThrowable(Level.ERROR, null, msg, null);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        logPair(Level.TRACE, null, format, arg1, arg2);
    }

    @Override
    public String getName() {
        return loggerName;
    }

    @Override
    public boolean isTraceEnabled() {
        return true;
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        logPair(Level.WARN, null, format, arg1, arg2);
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public void debug(String format, Object... arguments) {
        logWithArgs(Level.DEBUG, null, format, arguments);
    }

    @Override
    public void info(String msg, Throwable throwable) {
        logThrowable(Level.INFO, null, msg, throwable);
    }

    @Override
    public void warn(String msg, Throwable t) {
        logThrowable(Level.WARN, null, msg, t);
    }

    @Override
    public void trace(String msg, Throwable t) {
        logThrowable(Level.TRACE, null, msg, t);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        logPair(Level.INFO, null, format, arg1, arg2);
    }

    @Override
    public void info(String format, Object arg) {
        logSingle(Level.INFO, null, format, arg);
    }

    @Override
    public void warn(String format, Object arg) {
        logSingle(Level.WARN, null, format, arg);
    }

    @Override
    public void trace(String format, Object arg) {
        logSingle(Level.TRACE, null, format, arg);
    }

    @Override
    public void debug(String format, Object arg1) {
        logSingle(Level.DEBUG, null, format, arg1);
    }

    @Override
    public void error(String format, Object arg) {
        logSingle(Level.ERROR, null, format, arg);
    }

    @Override
    public void debug(String msg, Throwable t) {
        logThrowable(Level.DEBUG, null, msg, t);
    }

    @Override
    public void info(String msg) {
        logThrowable(Level.INFO, null, msg, null);
    }

    @Override
    public void warn(String msg) {
        logThrowable(Level.WARN, null, msg, null);
    }

    @Override
    public void trace(String msg) {
        logThrowable(Level.TRACE, null, msg, null);
    }
}
