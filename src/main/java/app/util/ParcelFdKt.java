/*
 * Opens a FileChannel over an Android ParcelFileDescriptor. The mode string is parsed by
 * ParcelFileDescriptor.parseMode, and toOpenFlags turns the result into POSIX open flags.
 * FdChannelFactory wraps the descriptor with those flags, and ChannelWrappers.wrap returns the
 * channel. The KClass receivers are only checked for null.
 */
package app.util;

import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.nio.channels.FileChannel;

import app.channels.ChannelBase;
import app.channels.ChannelWrappers;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

public final class ParcelFdKt {
    public static final FileChannel openFileChannel(KClass<FileChannel> fileChannelKClass, android.os.ParcelFileDescriptor parcelFileDescriptor, String mode) {
        Intrinsics.checkNotNullParameter(fileChannelKClass, "<this>");
        Intrinsics.checkNotNullParameter(parcelFileDescriptor, "pfd");
        Intrinsics.checkNotNullParameter(mode, "mode");
        FdChannelFactory fdChannelFactory = FdChannelFactory.INSTANCE;
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Intrinsics.checkNotNullExpressionValue(fileDescriptor, "getFileDescriptor(...)");
        ChannelBase open = ChannelWrappers.wrap(fdChannelFactory.wrapDescriptor(parcelFileDescriptor, fileDescriptor, toOpenFlags(Reflection.getOrCreateKotlinClass(android.os.ParcelFileDescriptor.class), android.os.ParcelFileDescriptor.parseMode(mode))));
        Intrinsics.checkNotNullExpressionValue(open, "from(...)");
        return open;
    }

    /**
     * The access mode is picked from the first mask that fully matches, tried in this order:
     * read-write, then write-only, then read-only. If none match, an IllegalArgumentException is
     * thrown with the raw mode value. Create, truncate and append are then ORed in independently
     * of each other.
     */
    public static final int toOpenFlags(KClass<ParcelFileDescriptor> kClass, int i) {
        int openFlags;
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        if (hasAllFlags(i, 805306368)) {
            openFlags = OsConstants.O_RDWR;
        } else if (hasAllFlags(i, 536870912)) {
            openFlags = OsConstants.O_WRONLY;
        } else {
            if (!hasAllFlags(i, 268435456)) {
                throw new IllegalArgumentException(String.valueOf(i));
            }
            openFlags = OsConstants.O_RDONLY;
        }
        if (hasAllFlags(i, 134217728)) {
            openFlags |= OsConstants.O_CREAT;
        }
        if (hasAllFlags(i, 67108864)) {
            openFlags |= OsConstants.O_TRUNC;
        }
        return hasAllFlags(i, 33554432) ? openFlags | OsConstants.O_APPEND : openFlags;
    }

    /**
     * True only when every bit of toCheck is set. Example: receiver 0b0110 with 0b0010 gives true,
     * and with 0b1010 gives false.
     */
    public static final boolean hasAllFlags(int receiver, int toCheck) {
        return (receiver & toCheck) == toCheck;
    }
}
