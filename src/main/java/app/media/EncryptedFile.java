/*
 * Wraps a file in Tink streaming AEAD. Builder registers the streaming AEAD config and takes the
 * keyset's primitive. Each open method then starts a new encrypting or decrypting stream over a
 * new handle on the file, with the file name as associated data. The FileOutputStream and
 * FileInputStream subclasses send every read and write through the cipher stream, so callers that
 * expect plain file streams get ciphertext on disk and plaintext in memory.
 */
package app.media;

import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.StreamingAead;
import com.google.crypto.tink.streamingaead.StreamingAeadConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

/**
 * A safe-folder file encrypted with a streaming AEAD keyset. The file name is the associated
 * data, so a file renamed outside the app no longer decrypts.
 */
public final class EncryptedFile {
    private final File file;
    private final StreamingAead aead;

    private EncryptedFile(File file, StreamingAead aead) {
        this.file = file;
        this.aead = aead;
    }

    /**
     * The name is read again on every open, so a file decrypts only under the same name it had
     * when it was encrypted; UTF-8 keeps the bytes the same on every device.
     */
    private byte[] associatedData() {
        return file.getName().getBytes(StandardCharsets.UTF_8);
    }

    /** Writes encrypted content, replacing the file. */
    public FileOutputStream openFileOutput() throws GeneralSecurityException, IOException {
        // Opening the FileOutputStream truncates the file, so the old content is gone before any
        // new ciphertext is written.
        FileOutputStream raw = new FileOutputStream(file);
        return new EncryptingOutput(raw, aead.newEncryptingStream(raw, associatedData()));
    }

    /** Reads the decrypted content from the start. */
    public FileInputStream openFileInput() throws GeneralSecurityException, IOException {
        FileInputStream raw = new FileInputStream(file);
        return new DecryptingInput(raw, aead.newDecryptingStream(raw, associatedData()));
    }

    public InputStream openStream() throws GeneralSecurityException, IOException {
        return aead.newDecryptingStream(new FileInputStream(file), associatedData());
    }

    /** Decrypted content that can be read at any position, as a media source needs. */
    public SeekableByteChannel openChannel() throws GeneralSecurityException, IOException {
        // The seekable channel lets a reader jump to any position without decrypting everything
        // before it.
        return aead.newSeekableDecryptingChannel(new FileInputStream(file).getChannel(), associatedData());
    }

    public static final class Builder {
        private final File file;
        private final KeysetHandle keysetHandle;

        public Builder(File file, KeysetHandle keysetHandle) {
            this.file = file;
            this.keysetHandle = keysetHandle;
        }

        public EncryptedFile build() throws GeneralSecurityException, IOException {
            // The streaming AEAD key managers must be registered before getPrimitive on the next
            // line can build the primitive.
            StreamingAeadConfig.register();
            return new EncryptedFile(file, keysetHandle.getPrimitive(StreamingAead.class));
        }
    }

    /** A FileOutputStream whose writes go through the encrypting stream over the same file. */
    private static final class EncryptingOutput extends FileOutputStream {
        private final OutputStream encrypting;

        EncryptingOutput(FileOutputStream raw, OutputStream encrypting) throws IOException {
            // The descriptor is borrowed only to satisfy the FileOutputStream type; every override
            // sends data to the encrypting stream, which writes to raw.
            super(raw.getFD());
            this.encrypting = encrypting;
        }

        @Override
        public void write(int b) throws IOException {
            encrypting.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            encrypting.write(b, 0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            encrypting.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            encrypting.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing the encrypting stream writes its final segment; without this the ciphertext
            // is incomplete and fails to decrypt.
            encrypting.close();
        }
    }

    /** A FileInputStream whose reads come from the decrypting stream over the same file. */
    private static final class DecryptingInput extends FileInputStream {
        private final InputStream decrypting;

        DecryptingInput(FileInputStream raw, InputStream decrypting) throws IOException {
            super(raw.getFD());
            this.decrypting = decrypting;
        }

        @Override
        public int read() throws IOException {
            return decrypting.read();
        }

        @Override
        public int read(byte[] b) throws IOException {
            return decrypting.read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return decrypting.read(b, off, len);
        }

        @Override
        public int available() throws IOException {
            return decrypting.available();
        }

        @Override
        public long skip(long n) throws IOException {
            // skip and available go to the decrypting stream, so they count plaintext bytes rather
            // than the ciphertext behind the shared descriptor.
            return decrypting.skip(n);
        }

        @Override
        public void close() throws IOException {
            decrypting.close();
        }
    }
}
