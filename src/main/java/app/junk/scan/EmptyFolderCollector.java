/*
 * Checks one folder taken from the shared channel and keeps the shared counter of pending folders
 * in step. Each run raises the counter once for every sub-folder it queues and lowers it exactly
 * once for its own folder, on every path through invokeSuspend. The counter therefore falls to
 * zero once every sent folder has been processed, and whichever run takes it there closes the
 * channel. The state machine starts at label 0 and resumes at label 1 after a suspended emit.
 */
package app.junk.scan;

import kotlinx.coroutines.JobKt;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.SendChannel;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.flow.FlowCollector;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import app.core.StringDecryptor;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

// Emits the folder if it is empty, otherwise queues its sub-folders; closes the channel once no folder is pending.
@DebugMetadata(c = "phone.cleaner.cache.junk.common.EmptyFolderScanner$getJunks$2$1", f = "EmptyFolderScanner.kt", l = {79}, m = "invokeSuspend")
final class EmptyFolderCollector extends SuspendLambda implements Function2<FlowCollector<? super EmptyFolderJunk>, Continuation<? super Unit>, Object> {

    final File file;
    // Count of folders sent but not yet finished, shared with the root listing and every other
    // run.
    final AtomicInteger counter;
    final Channel<File> channel;
    private Object collector;
    int label;

    EmptyFolderCollector(File file, AtomicInteger counter, Channel<File> channel, Continuation<? super EmptyFolderCollector> continuation) {
        super(2, (Continuation) continuation);
        this.file = file;
        this.counter = counter;
        this.channel = channel;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        // A fresh instance per collection keeps label and collector apart between concurrent runs.
        EmptyFolderCollector flowCollectorCreate = new EmptyFolderCollector(file, counter, channel, (Continuation) continuation);
        flowCollectorCreate.collector = obj;
        return (Continuation<Unit>) (Continuation) flowCollectorCreate;
    }

    // Accepts only directories whose name does not start with the excluded prefix, so files and
    // such folders are neither queued nor descended.
    private static final boolean isAcceptedDirectory(File file) {
        if (file.isDirectory()) {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, StringDecryptor.decrypt(""));
            if (!StringDecryptor.startsWith(name, StringDecryptor.decrypt(""))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        FlowCollector flowCollector;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        int state = label;
        if (state == 0) {
            ResultKt.throwOnFailure(obj);
            flowCollector = (FlowCollector) this.collector;
            JobKt.ensureActive(getContext());
            // A folder gone since it was queued still counts as finished; otherwise the counter
            // could not reach zero and the channel would stay open.
            if (!file.exists()) {
                if (counter.decrementAndGet() < 1) {
                    channel.close(null);
                }
                return Unit.INSTANCE;
            }
            // list() gives null when the path cannot be listed, and the folder is finished without
            // a report.
            String[] list = file.list();
            if (list == null) {
                if (counter.decrementAndGet() < 1) {
                    channel.close(null);
                }
                return Unit.INSTANCE;
            }
            // Only a folder with no entries at all is reported; one holding only files or excluded
            // folders goes to the branch below.
            if (list.length == 0) {
                EmptyFolderJunk folder = new EmptyFolderJunk();
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, StringDecryptor.decrypt(""));
                folder.setName(name);
                String absolutePath = file.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath, StringDecryptor.decrypt(""));
                folder.setPath(absolutePath);
                folder.setSize(file.length());
                // label is set before emit so that a suspended emit resumes in the state-1 branch,
                // which just finishes the folder.
                this.label = 1;
                if (flowCollector.emit(folder, this) == suspended) {
                    return suspended;
                }
            } else {
                File[] children = file.listFiles(file -> isAcceptedDirectory(file));
                // With nothing to descend, for example a folder holding only files, the folder is
                // finished here.
                if (children == null || children.length == 0) {
                    if (counter.decrementAndGet() < 1) {
                        channel.close(null);
                    }
                    return Unit.INSTANCE;
                }
                Intrinsics.checkNotNullExpressionValue(children, StringDecryptor.decrypt(""));
                AtomicInteger atomicInteger = counter;
                SendChannel sendChannel = channel;
                // Counting before each offer keeps a child from finishing and dropping the count
                // to zero before it was counted. Example: counter 1 with two children gives 3, and
                // this folder's own decrement below leaves 2.
                for (File child : children) {
                    atomicInteger.incrementAndGet();
                    Intrinsics.checkNotNullExpressionValue(child, StringDecryptor.decrypt(""));
                    sendChannel.offer(child);
                }
            }
        } else {
            if (state != 1) {
                throw new IllegalStateException(StringDecryptor.decrypt(""));
            }
            ResultKt.throwOnFailure(obj);
        }
        // Reached after an empty folder is emitted or children are queued; closing the channel
        // ends consumeAsFlow and so the scan.
        if (counter.decrementAndGet() < 1) {
            channel.close(null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(FlowCollector<? super EmptyFolderJunk> flowCollector, Continuation<? super Unit> continuation) {
        return ((EmptyFolderCollector) (Object) create(flowCollector, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
