/*
 * Seeds the scan by listing the direct sub-folders of every root path from ExternalDirs.getPaths
 * and sending each accepted one into the shared channel, counting it as pending first. JunkEmitter
 * collects this flow as an onStart action, so it finishes before any folder is taken from the
 * channel and the counter only grows while it runs. The state machine can suspend at the emit
 * after each root. It saves its locals in fields so that label 1 resumes the loop at the next
 * root.
 */
package app.junk.scan;

import android.content.Context;

import app.dbfiles.ExternalDirs;

import kotlinx.coroutines.JobKt;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.SendChannel;

import java.io.File;
import java.util.Iterator;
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

// Sends the sub-folders of every scan root into the channel, emitting once per listed root.
@DebugMetadata(c = "phone.cleaner.cache.junk.common.EmptyFolderScanner$foldersToScan$2", f = "EmptyFolderScanner.kt", l = {46}, m = "invokeSuspend")
final class FoldersToScanCollector extends SuspendLambda implements Function2<FlowCollector<? super String>, Continuation<? super Unit>, Object> {

    final Context context;
    // Pending-folder counter shared with every folder check; each folder sent here adds one.
    final AtomicInteger initialCounter;
    final Channel<File> initialChannel;
    // These three fields hold locals across a suspended emit and are read back at label 1.
    Object counter;
    Object channel;
    Object iterator;
    private Object collector;
    int label;

    FoldersToScanCollector(Context context, AtomicInteger initialCounter, Channel<File> initialChannel, Continuation<? super FoldersToScanCollector> continuation) {
        super(2, (Continuation) continuation);
        this.context = context;
        this.initialCounter = initialCounter;
        this.initialChannel = initialChannel;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        FoldersToScanCollector flowCollectorCreate = new FoldersToScanCollector(context, initialCounter, initialChannel, (Continuation) continuation);
        flowCollectorCreate.collector = obj;
        return (Continuation<Unit>) (Continuation) flowCollectorCreate;
    }

    // Accepts only directories whose lower-cased name is not the excluded name and whose name does
    // not start with the excluded prefix.
    private static final boolean isScannableFolder(File file) {
        if (file.isDirectory()) {
            String name = file.getName();
            Intrinsics.checkNotNullExpressionValue(name, StringDecryptor.decrypt(""));
            String lowerCase = name.toLowerCase();
            Intrinsics.checkNotNullExpressionValue(lowerCase, StringDecryptor.decrypt(""));
            if (!Intrinsics.areEqual(lowerCase, StringDecryptor.decrypt("")) && !StringDecryptor.startsWith(file.getName(), StringDecryptor.decrypt(""))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        FlowCollector flowCollector;
        Iterator iterator;
        SendChannel sendChannel;
        AtomicInteger atomicInteger;
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        int state = label;
        File[] children;
        if (state == 0) {
            ResultKt.throwOnFailure(obj);
            flowCollector = (FlowCollector) this.collector;
            // Each path acts as a root: its sub-folders are sent, while the root itself is never
            // checked as empty.
            Iterable<String> list = (Iterable<String>) ExternalDirs.getPaths(context);
            sendChannel = initialChannel;
            atomicInteger = initialCounter;
            iterator = list.iterator();
        } else {
            if (state != 1) {
                throw new IllegalStateException(StringDecryptor.decrypt(""));
            }
            iterator = (Iterator) this.iterator;
            sendChannel = (SendChannel) this.channel;
            atomicInteger = (AtomicInteger) this.counter;
            flowCollector = (FlowCollector) this.collector;
            ResultKt.throwOnFailure(obj);
        }
        while (iterator.hasNext()) {
            String childPath = (String) iterator.next();
            // Lets cancellation stop the listing between roots.
            JobKt.ensureActive(getContext());
            File parentFolder = new File(childPath);
            // A missing root, or one that cannot be listed, is skipped without an emit; a root
            // with no accepted folders still emits.
            if (parentFolder.exists() && (children = parentFolder.listFiles(file -> isScannableFolder(file))) != null) {
                for (File child : children) {
                    atomicInteger.incrementAndGet();
                    Intrinsics.checkNotNullExpressionValue(child, StringDecryptor.decrypt(""));
                    sendChannel.offer(child);
                }
                // A suspended emit returns from this method, and resuming re-enters at label 1, so
                // the locals must be stored first.
                this.collector = flowCollector;
                this.counter = atomicInteger;
                this.channel = sendChannel;
                this.iterator = iterator;
                this.label = 1;
                // JunkEmitter's collect discards the emitted string; the emit gives a suspension
                // point after each root.
                if (flowCollector.emit("", this) == suspended) {
                    return suspended;
                }
            }
        }
        // Closed only after every root is listed, so a root without folders doesn't close the
        // channel before a later root's folders are sent, and no folder at all still ends the scan.
        if (atomicInteger.get() < 1) {
            // Example: roots listing 3 and 0 folders leave 3, so a folder check closes the channel
            // later; if every root lists none, the count stays 0 and this close lets the scan end.
            sendChannel.close(null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(FlowCollector<? super String> flowCollector, Continuation<? super Unit> continuation) {
        return ((FoldersToScanCollector) (Object) create(flowCollector, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
