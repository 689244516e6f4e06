/*
 * Builds the empty-folder scan as a Flow. getJunks wires one channel of folders and one
 * pending-folder counter into every stage. On start, the root folders are listed into the channel.
 * Then up to 8 folders at a time are taken from it and checked on the IO dispatcher, and each
 * check either emits an empty folder or feeds its sub-folders back in. The flow ends when the
 * channel is closed.
 */
package app.junk.scan;

import android.content.Context;

import kotlinx.coroutines.Dispatchers;

import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import kotlin.coroutines.Continuation;

public final class EmptyFolderScanner {

    public static final EmptyFolderScanner INSTANCE = new EmptyFolderScanner();

    private EmptyFolderScanner() {
    }

    // Lets the start-up lambda reach the private foldersToScan.
    public static final Object access$foldersToScan(EmptyFolderScanner scanner, Context context, AtomicInteger atomicInteger, Channel channel, Continuation continuation) {
        return scanner.foldersToScan(context, atomicInteger, channel, continuation);
    }

    private final Object foldersToScan(Context context, AtomicInteger atomicInteger, Channel<File> channel, Continuation<? super Flow<String>> continuation) {
        return FlowKt.flow(new FoldersToScanCollector(context, atomicInteger, channel, null));
    }

    public static final Object getJunks(Context context, Continuation<? super Flow<EmptyFolderJunk>> continuation) {
        // kotlinx treats capacity Integer.MAX_VALUE as unlimited, so offers do not fail for lack
        // of space while the channel is open.
        final Channel channel = ChannelKt.Channel(Integer.MAX_VALUE, kotlinx.coroutines.channels.BufferOverflow.SUSPEND, null);
        final AtomicInteger atomicInteger = new AtomicInteger();
        return FlowKt.onStart(FlowKt.flowOn(FlowKt.flatMapMerge(FlowKt.consumeAsFlow(channel), 8, new FolderJunkMapper(atomicInteger, channel, null)), Dispatchers.getIO()), new JunkEmitter(context, atomicInteger, channel, null));
    }

}
