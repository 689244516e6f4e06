/*
 * Checked exception that wraps an underlying cause together with a message.
 */
package phone.cleaner.cache.junk.utils;

public final class UnZipException extends Exception {

    public UnZipException(String message, Throwable e) {
        super(message, e);
    }
}
