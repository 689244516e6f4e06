/*
 * Checked exception that pairs a descriptive message with its underlying cause.
 */
package phone.cleaner.cache.junk.download;

public final class DownloadException extends Exception {

    public DownloadException(String message, Throwable e) {
        super(message, e);
    }
}
