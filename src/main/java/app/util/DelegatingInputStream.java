/*
 * Forwards each overridden InputStream method, including mark, reset and close, to the wrapped
 * stream, passing arguments and results through unchanged.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingInputStream extends InputStream {
    /**
     * Set once and never checked for null, so a null stream makes the first forwarded call throw
     * NullPointerException.
     */
    private final InputStream wrapped;

    public DelegatingInputStream(InputStream wrapped) {
        this.wrapped = wrapped;
    }

    @Override // java.io.InputStream
    public int available() throws IOException {
        return this.wrapped.available();
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        this.wrapped.close();
    }

    @Override // java.io.InputStream
    public void mark(int readlimit) {
        this.wrapped.mark(readlimit);
    }

    @Override // java.io.InputStream
    public boolean markSupported() {
        return this.wrapped.markSupported();
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        return this.wrapped.read();
    }

    @Override // java.io.InputStream
    public int read(byte[] buffer) throws IOException {
        // Forwarded directly rather than left to the base class, so the wrapped stream's own bulk
        // read fills the whole array.
        return this.wrapped.read(buffer);
    }

    @Override // java.io.InputStream
    public int read(byte[] buffer, int off, int len) throws IOException {
        return this.wrapped.read(buffer, off, len);
    }

    @Override // java.io.InputStream
    public void reset() throws IOException {
        this.wrapped.reset();
    }

    @Override // java.io.InputStream
    public long skip(long n) throws IOException {
        return this.wrapped.skip(n);
    }
}
