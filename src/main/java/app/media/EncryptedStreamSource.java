/*
 * Serves decrypted media bytes to Android's media framework from an encrypted file that can only
 * be read forward as a stream. readAt emulates random access: forward seeks skip, short backward
 * seeks push recent bytes back into the stream, and longer ones reopen it from the start. The
 * fields position, history and historyLength are shared state that readAt and remember keep in
 * step.
 */
package app.media;

import android.media.MediaDataSource;

import app.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.security.GeneralSecurityException;

public class EncryptedStreamSource extends MediaDataSource {
    private final File file;
    private PushbackInputStream stream;

    /**
     * Plaintext offset of the next byte the stream will return.
     */
    private long position;

    /** The last bytes returned by the stream, ending at position, kept so they can be unread. */
    private final byte[] history = new byte[8192];
    /**
     * Count of valid bytes at the start of history; the newest byte sits at index historyLength -
     * 1.
     */
    private int historyLength;

    public EncryptedStreamSource(String path) throws IOException {
        file = new File(path);

        openStream();
    }

    private void openStream() throws IOException {
        EncryptedFile opener = EncryptedFileOpener.INSTANCE.openEncryptedFile(file);
        if (opener != null) {
            try {
                stream = new PushbackInputStream(opener.openStream(), 8192);
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        if (stream != null) {
            IoUtils.closeQuietly(stream);
            stream = null;
        }
    }

    @Override
    public long getSize() throws IOException {
        if (file != null)
            return file.length();
        else if (stream != null)
            return stream.available();
        return -1;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (stream != null) {
            long length = getSize();

            if (position >= length)
                return -1;

            if ((position + size) > length)
                size -= position + size - length;

            // Seeking backwards: small gaps are pushed back, larger ones reopen the stream
            if (position < this.position) {
                long delta = this.position - position;
                // Must not exceed the 8192-byte pushback capacity set in openStream, because
                // unread throws IOException when the bytes don't fit. Only bytes still held in
                // history can be pushed back.
                if (delta > historyLength) {
                    IoUtils.closeQuietly(stream);
                    historyLength = 0;
                    this.position = 0;

                    openStream();
                    if (stream == null)
                        return -1;
                } else {
                    // Example: position is 5000, the request is at 4000 and historyLength is 3000,
                    // so delta 1000 pushes back history from index 2000 to 3000, the bytes just
                    // before 5000, and the next read starts at 4000.
                    stream.unread(history, historyLength - (int) delta, (int) delta);
                    historyLength -= (int) delta;
                    this.position = position;
                }
            }

            long skipCount = position - this.position;
            if (skipCount > 0)
                historyLength = 0;
            // A skip that moves fewer bytes than requested ends the call with -1.
            if (stream.skip(skipCount) == skipCount) {
                skipCount = stream.read(buffer, offset, size);
                if (skipCount < 0)
                    return -1;
                remember(buffer, offset, (int) skipCount);

                this.position = position + skipCount;
                return (int) skipCount;
            }
        }

        return -1;
    }

    private void remember(byte[] data, int offset, int count) {
        // A read at least as long as the buffer fills history with its last 8192 bytes.
        if (count >= history.length) {
            System.arraycopy(data, offset + count - history.length, history, 0, history.length);
            historyLength = history.length;
            return;
        }
        // Otherwise keeps as many older bytes as still fit ahead of the new ones: with
        // historyLength 8000 and count 500, keep is 7692, shifted to the front before the 500 new
        // bytes are appended, giving 8192.
        int keep = Math.min(historyLength, history.length - count);
        System.arraycopy(history, historyLength - keep, history, 0, keep);
        System.arraycopy(data, offset, history, keep, count);
        historyLength = keep + count;
    }
}
