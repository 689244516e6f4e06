/*
 * Turns each folder taken from the channel into a cold flow that checks it, as the transform given
 * to flatMapMerge. Nothing here suspends: invokeSuspend runs once at label 0 and returns the Flow.
 * The folder check itself runs only when flatMapMerge collects that flow. The counter and channel
 * are passed on unchanged, so every check shares them with the root listing.
 */
package app.junk.scan;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.channels.Channel;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import app.core.StringDecryptor;

import kotlin.jvm.functions.Function2;

// Maps every folder taken from the channel to the flow that checks it.
@DebugMetadata(c = "phone.cleaner.cache.junk.common.EmptyFolderScanner$getJunks$2", f = "EmptyFolderScanner.kt", l = {}, m = "invokeSuspend")
final class FolderJunkMapper extends SuspendLambda implements Function2<File, Continuation<? super Flow<EmptyFolderJunk>>, Object> {

    final AtomicInteger counter;
    final Channel<File> channel;
    // The folder passed to invoke, stored by create and read once in invokeSuspend.
    Object folder;
    int label;

    FolderJunkMapper(AtomicInteger counter, Channel<File> channel, Continuation<? super FolderJunkMapper> continuation) {
        super(2, (Continuation) continuation);
        this.counter = counter;
        this.channel = channel;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        // A fresh instance per folder, so concurrent mappings under flatMapMerge do not share the
        // folder field.
        FolderJunkMapper mapper = new FolderJunkMapper(counter, channel, (Continuation) continuation);
        mapper.folder = obj;
        return (Continuation<Unit>) (Continuation) mapper;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Any label but 0 is invalid, since this lambda never suspends and so is never resumed.
        if (label != 0) {
            throw new IllegalStateException(StringDecryptor.decrypt(""));
        }
        ResultKt.throwOnFailure(obj);
        File folder = (File) this.folder;
        return FlowKt.flow(new EmptyFolderCollector(folder, counter, channel, null));
    }

    @Override
    public final Object invoke(File file, Continuation<? super Flow<EmptyFolderJunk>> continuation) {
        return ((FolderJunkMapper) (Object) create(file, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
