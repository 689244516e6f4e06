/*
 * Wraps a FileChannel in a ChannelBase that forwards every operation unchanged to the wrapped
 * channel. Callers then hold the app's ChannelBase type while the real file channel does the work,
 * and closing the wrapper closes the wrapped channel.
 */
package app.channels;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class ChannelWrappers {

    /**
     * Returns a new wrapper on each call; the caller's channel stays owned by the wrapper from
     * then on, because closing the wrapper closes it.
     */
    public static ChannelBase wrap(final FileChannel channel) {
        return new DelegatingChannel(channel);
    }

    private static class DelegatingChannel extends ChannelBase {

        /**
         * All reads, writes, locks, mappings and transfers go here, so position and size are
         * always those of the wrapped channel.
         */
        private final FileChannel delegate;

        public DelegatingChannel(final FileChannel delegate) {
            this.delegate = delegate;
        }

        /**
         * Returns the wrapper rather than the delegate's return value, so chained calls stay on
         * the wrapper.
         */
        @Override
        public DelegatingChannel position(long newPosition) throws IOException {
            delegate.position(newPosition);
            return this;
        }

        /**
         * Like position, returns the wrapper so the result type stays ChannelBase.
         */
        @Override
        public DelegatingChannel truncate(final long size) throws IOException {
            delegate.truncate(size);
            return this;
        }

        @Override
        public void force(final boolean metaData) throws IOException {
            delegate.force(metaData);
        }

        /**
         * FileChannel's close calls this once; closing the delegate releases the file.
         */
        @Override
        protected void implCloseChannel() throws IOException {
            delegate.close();
        }

        /**
         * The lock belongs to the delegate channel, so its channel() reports the delegate, not
         * this wrapper.
         */
        @Override
        public FileLock lock(final long position, final long size, final boolean shared) throws IOException {
            return delegate.lock(position, size, shared);
        }

        @Override
        public MappedByteBuffer map(final MapMode mode, final long position, final long size) throws IOException {
            return delegate.map(mode, position, size);
        }

        @Override
        public long position() throws IOException {
            return delegate.position();
        }

        @Override
        public int read(final ByteBuffer dst) throws IOException {
            return delegate.read(dst);
        }

        @Override
        public int read(final ByteBuffer dst, final long position) throws IOException {
            return delegate.read(dst, position);
        }

        @Override
        public long read(final ByteBuffer[] dsts, final int offset, final int length) throws IOException {
            return delegate.read(dsts, offset, length);
        }

        @Override
        public long size() throws IOException {
            return delegate.size();
        }

        @Override
        public long transferFrom(final ReadableByteChannel src, final long position, final long count)
                throws IOException {
            return delegate.transferFrom(src, position, count);
        }

        @Override
        public long transferTo(final long position, final long count, final WritableByteChannel target)
                throws IOException {
            return delegate.transferTo(position, count, target);
        }

        @Override
        public FileLock tryLock(final long position, final long size, final boolean shared) throws IOException {
            return delegate.tryLock(position, size, shared);
        }

        @Override
        public int write(final ByteBuffer src) throws IOException {
            return delegate.write(src);
        }

        @Override
        public int write(final ByteBuffer src, final long position) throws IOException {
            return delegate.write(src, position);
        }

        @Override
        public long write(final ByteBuffer[] srcs, final int offset, final int length) throws IOException {
            return delegate.write(srcs, offset, length);
        }
    }
}
