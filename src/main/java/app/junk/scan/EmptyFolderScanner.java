package app.junk.scan;

import android.content.Context;

import gj.Dispatchers;

import ij.Channel;
import ij.ChannelKt;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import jj.Flow;
import jj.FlowKt;

import li.Continuation;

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
        final Channel channel = ChannelKt.Channel$default(Integer.MAX_VALUE, null, null, 6, null);
        final AtomicInteger atomicInteger = new AtomicInteger();
        return FlowKt.o(FlowKt.flowOn(FlowKt.flatMapMerge(FlowKt.p(channel), 8, new FolderJunkMapper(atomicInteger, channel, null)), Dispatchers.b()), new JunkEmitter(context, atomicInteger, channel, null));
    }

}
