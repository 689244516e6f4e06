/*
 * Serves decrypted media bytes to Android's media framework from an encrypted file, reading
 * through a seekable channel. The constructor opens the channel through EncryptedFileOpener. If
 * that fails, channel stays null and both getSize and readAt report -1. close releases the channel
 * and nulls it, so a second call does nothing.
 */
package app.media;

import android.media.MediaDataSource;

import app.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.security.GeneralSecurityException;

public class EncryptedChannelSource extends MediaDataSource {
    private final File file;
    private SeekableByteChannel channel;

    public EncryptedChannelSource(String path) throws IOException {
        file = new File(path);

        openChannel();
    }

    private void openChannel() throws IOException {
        EncryptedFile opener = EncryptedFileOpener.INSTANCE.openEncryptedFile(file);
        if (opener != null) {
            try {
                // Failures are printed and swallowed, so a bad key or file leaves the source empty
                // instead of failing the constructor.
                channel = opener.openChannel();
            } catch (GeneralSecurityException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close() {
        if (channel != null) {
            IoUtils.closeQuietly(channel);
            channel = null;
        }
    }

    @Override
    public long getSize() {
        if (channel != null) {
            try {
                return channel.size();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (channel != null) {
            long length = getSize();

            if (position >= length)
                return -1;

            // Clamps the request to the end of the data: with length 100, position 90 and size 20,
            // size drops to 10.
            if ((position + size) > length)
                size -= position + size - length;

            channel.position(position);
            long skipCount = channel.read(ByteBuffer.wrap(buffer, offset, size));

            if (skipCount < 0)
                return -1;
            return (int) skipCount;
        }

        return -1;
    }
}
