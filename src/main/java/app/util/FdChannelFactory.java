package app.util;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;

/**
 * Opens a FileChannel on an open file descriptor, with the access that the open flags
 * (OsConstants.O_*) give: read-only, write-only or read-write. Appending and truncation are
 * properties of the descriptor, set when it was opened.
 */
public final class FdChannelFactory {
    public static final FdChannelFactory INSTANCE = new FdChannelFactory();

    private FdChannelFactory() {
    }

    public FileChannel wrapDescriptor(ParcelFileDescriptor pfd, FileDescriptor fd, int flags) {
        int access = flags & OsConstants.O_ACCMODE;
        if (access == OsConstants.O_RDONLY) {
            return new FileInputStream(fd).getChannel();
        }
        if (access == OsConstants.O_WRONLY) {
            return new FileOutputStream(fd).getChannel();
        }
        // Read-write needs both directions, which only a RandomAccessFile on the descriptor's
        // proc entry gives.
        try {
            RandomAccessFile file = new RandomAccessFile("/proc/self/fd/" + pfd.getFd(), "rw");
            try {
                FileDescriptor reopened = file.getFD();
                if ((flags & OsConstants.O_APPEND) != 0) {
                    Os.fcntlInt(reopened, OsConstants.F_SETFL, OsConstants.O_APPEND);
                }
                Os.lseek(reopened, Os.lseek(fd, 0, OsConstants.SEEK_CUR), OsConstants.SEEK_SET);
                return file.getChannel();
            } catch (ErrnoException e) {
                file.close();
                throw new IOException(e);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
