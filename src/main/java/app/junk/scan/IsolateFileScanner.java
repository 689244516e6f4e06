/*
 * Builds a single-use flow of junk items by walking storage roots concurrently. Each call creates
 * its own unlimited channel of (depth, directory) pairs and an atomic counter of directories that
 * are queued or being walked. The onStart action runs the root producer first, which counts and
 * queues the depth-0 roots. The channel is then consumed as a flow, and flatMapMerge runs up to
 * eight directory walkers at once, each emitting items and queueing subdirectories. Whichever
 * walker or producer leaves the counter at zero closes the channel, and that ends the merged flow.
 */
package app.junk.scan;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import android.content.Context;

import kotlin.Pair;
import kotlin.Unit;

import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import app.core.StringDecryptor;

import kotlin.jvm.functions.Function2;

public final class IsolateFileScanner {

    public static final IsolateFileScanner INSTANCE = new IsolateFileScanner();

    private IsolateFileScanner() {
    }

    /**
     * Walks the roots from {@link app.dbfiles.ExternalDirs} a few levels deep and emits the matching files
     * as a flow of junk items.
     */
    public static final Object getJunks(final Context context, Continuation<? super Flow<? extends JunkItem>> continuation) {
        // Capacity Integer.MAX_VALUE is the library's unlimited setting, so offer on the open
        // channel never fails for lack of space.
        final Channel queue = ChannelKt.Channel(Integer.MAX_VALUE, kotlinx.coroutines.channels.BufferOverflow.SUSPEND, null);
        // Starts at zero. The producer adds one per existing root, and each walker adds one per
        // queued subdirectory and removes one for its own directory.
        final AtomicInteger pending = new AtomicInteger();
        // Maps each queued pair to a cold walker flow, so no directory is listed until
        // flatMapMerge collects that flow.
        @DebugMetadata(c = "phone.cleaner.cache.junk.common.IsolateFileScanner$getJunks$2", f = "IsolateFileScanner.kt", l = {}, m = "invokeSuspend")
        final class JunkScanFlow extends SuspendLambda implements Function2<Pair<Integer, ? extends File>, Continuation<? super Flow<? extends JunkItem>>, Object> {
            final AtomicInteger $pending;
            final Channel<Pair<Integer, File>> $queue;
            int label;
            // Holds the pair passed to create, which invokeSuspend hands to the new walker.
            Object entry;

            JunkScanFlow(AtomicInteger pending, Channel<Pair<Integer, File>> queue, Continuation<? super JunkScanFlow> continuation) {
                super(2, (Continuation) continuation);
                $pending = pending;
                $queue = queue;
            }

            @Override
            public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
                JunkScanFlow junkScanFlow = new JunkScanFlow($pending, $queue, (Continuation) continuation);
                junkScanFlow.entry = obj;
                return (Continuation<Unit>) (Continuation) junkScanFlow;
            }

            @Override
            public final Object invokeSuspend(Object obj) {
                IntrinsicsKt.getCOROUTINE_SUSPENDED();
                if (this.label != 0) {
                    throw new IllegalStateException(StringDecryptor.decrypt(""));
                }
                ResultKt.throwOnFailure(obj);
                // There is no suspension point here, so only label 0 is valid, and the result is
                // returned directly.
                return FlowKt.flow(new DirectoryWalker((Pair) this.entry, $pending, $queue, null));
            }

            @Override
            public final Object invoke(Pair<Integer, ? extends File> pair, Continuation<? super Flow<? extends JunkItem>> continuation) {
                return ((JunkScanFlow) (Object) create(pair, continuation)).invokeSuspend(Unit.INSTANCE);
            }
        }
        // onStart action that collects the root producer only for its side effects, so the roots
        // are counted and queued before the channel is read.
        @DebugMetadata(c = "phone.cleaner.cache.junk.common.IsolateFileScanner$getJunks$3", f = "IsolateFileScanner.kt", l = 179, m = "invokeSuspend")
        final class ScanRunner extends SuspendLambda implements Function2<FlowCollector<? super JunkItem>, Continuation<? super Unit>, Object> {
            final Context $context;
            final AtomicInteger $pending;
            final Channel<Pair<Integer, File>> $queue;
            int label;

            ScanRunner(Context context, AtomicInteger pending, Channel<Pair<Integer, File>> queue, Continuation<? super ScanRunner> continuation) {
                super(2, (Continuation) continuation);
                $context = context;
                $pending = pending;
                $queue = queue;
            }

            @Override
            public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
                return (Continuation<Unit>) (Continuation) new ScanRunner($context, $pending, $queue, (Continuation) continuation);
            }

            @Override
            public final Object invokeSuspend(Object obj) {
                Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                int currentLabel = this.label;
                if (currentLabel != 0) {
                    if (currentLabel == 1) {
                        ResultKt.throwOnFailure(obj);
                    } else {
                        throw new IllegalStateException(StringDecryptor.decrypt(""));
                    }
                } else {
                    ResultKt.throwOnFailure(obj);
                    Flow rootFlow = FlowKt.flow(new RootPathProducer($context, $pending, $queue, null));
                    IgnoringCollector ignoringCollector = IgnoringCollector.INSTANCE;
                    this.label = 1;
                    // If the collection suspends, execution comes back at label 1, which only
                    // rethrows a failure.
                    if (rootFlow.collect(ignoringCollector, this) == coroutineSuspended) {
                        return coroutineSuspended;
                    }
                }
                return Unit.INSTANCE;
            }

            @Override
            public final Object invoke(FlowCollector<? super JunkItem> flowCollector, Continuation<? super Unit> continuation) {
                return ((ScanRunner) (Object) create(flowCollector, continuation)).invokeSuspend(Unit.INSTANCE);
            }
        }
        // Results from different directories interleave in no fixed order. Example: two existing
        // roots set the counter to 2. If the first root holds three subdirectories, the counter
        // rises to 5, then drops to 4 when that root is done. It reaches 0 and closes the channel
        // only after all five directories are walked. Because consumeAsFlow may be collected only
        // once, a second collection of the returned flow throws IllegalStateException.
        return FlowKt.onStart(FlowKt.flatMapMerge(FlowKt.consumeAsFlow(queue), 8, new JunkScanFlow(pending, queue, null)), new ScanRunner(context, pending, queue, null));
    }
}
