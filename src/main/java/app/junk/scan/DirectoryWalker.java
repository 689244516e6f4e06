/*
 * Lists one queued directory, emits a junk item for each file whose name ends with one of the
 * recognised suffixes, and queues each subdirectory with its depth raised by one. All walkers
 * share a pending-directory counter and the queue channel with the root producer. Each finished
 * directory decrements the counter, and the walker that brings it to zero closes the queue. The
 * body is a suspendable state machine: when an emit suspends, the collector, file array, index and
 * length are saved in fields, and the loop resumes from the next entry.
 */
package app.junk.scan;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;
import kotlin.ResultKt;
import kotlinx.coroutines.JobKt;

import kotlin.Pair;
import kotlin.Unit;

import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.SendChannel;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import app.core.StringDecryptor;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

@DebugMetadata(c = "phone.cleaner.cache.junk.common.IsolateFileScanner$getJunks$2$1", f = "IsolateFileScanner.kt", l = 135, m = "invokeSuspend")
final class DirectoryWalker extends SuspendLambda implements Function2<FlowCollector<? super JunkItem>, Continuation<? super Unit>, Object> {
    /**
     * Depth and directory taken from the queue; roots arrive with depth 0.
     */
    final Pair<Integer, File> $entry;
    /**
     * Count of directories queued or still being walked, shared by every walker and by the root
     * producer.
     */
    final AtomicInteger $pending;
    /**
     * Channel of (depth, directory) pairs that getJunks consumes as a flow and fans out to
     * walkers.
     */
    final Channel<Pair<Integer, File>> $queue;
    /**
     * Saved loop index of the entry that was being emitted when the body suspended.
     */
    int I$0;
    /**
     * Saved length of the listed array, restored together with the index on resume.
     */
    int I$1;
    /**
     * Flow collector received in create; also re-saved before each emit.
     */
    private Object L$0;
    /**
     * Saved listFiles result, so resuming does not list the directory again.
     */
    Object L$1;
    /**
     * 0 means a fresh start; 1 means resuming after an emit that suspended.
     */
    int label;

    DirectoryWalker(Pair<Integer, ? extends File> entry, AtomicInteger pending, Channel<Pair<Integer, File>> queue, Continuation<? super DirectoryWalker> continuation) {
        super(2, (Continuation) continuation);
        this.$entry = (Pair<Integer, File>) entry;
        this.$pending = pending;
        this.$queue = queue;
    }

    /**
     * Filter passed to listFiles that keeps every directory and any file whose name ends with one
     * of four suffixes, and returns false for all other files. Unmatched files therefore never
     * reach the loop. The nested checks are negated, so the first matching suffix falls through to
     * the final true.
     */
    private static final boolean acceptFile(File f) {
        if (!f.isDirectory()) {
            String name = f.getName();
            Intrinsics.checkNotNullExpressionValue(name, StringDecryptor.decrypt(""));
            String suffix = StringDecryptor.decrypt("");
            boolean result = false;
            if (!StringDecryptor.endsWith(name, suffix)) {
                String name2 = f.getName();
                Intrinsics.checkNotNullExpressionValue(name2, StringDecryptor.decrypt(""));
                if (!StringDecryptor.endsWith(name2, StringDecryptor.decrypt(""))) {
                    String name3 = f.getName();
                    Intrinsics.checkNotNullExpressionValue(name3, StringDecryptor.decrypt(""));
                    if (!StringDecryptor.endsWith(name3, StringDecryptor.decrypt(""))) {
                        String name4 = f.getName();
                        Intrinsics.checkNotNullExpressionValue(name4, StringDecryptor.decrypt(""));
                        if (!StringDecryptor.endsWith(name4, StringDecryptor.decrypt(""))) {
                            return result;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        DirectoryWalker directoryWalker = new DirectoryWalker(this.$entry, this.$pending, this.$queue, (Continuation) continuation);
        // invokeSuspend reads the collector from L$0 on its first run.
        directoryWalker.L$0 = obj;
        return (Continuation<Unit>) (Continuation) directoryWalker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        FlowCollector collector;
        File[] listFiles;
        int length;
        int start;
        Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        int currentLabel = this.label;
        // On resume the saved state replaces fresh listing, and the index moves past the item
        // already emitted.
        if (currentLabel != 0) {
            if (currentLabel == 1) {
                int savedLength = this.I$1;
                int savedIndex = this.I$0;
                File[] savedFiles = (File[]) this.L$1;
                FlowCollector savedCollector = (FlowCollector) this.L$0;
                ResultKt.throwOnFailure(obj);
                listFiles = savedFiles;
                start = savedIndex;
                // The entry at savedIndex was emitted before the suspension, so without this step
                // it would be emitted a second time.
                start++;
                length = savedLength;
                collector = savedCollector;
            } else {
                throw new IllegalStateException(StringDecryptor.decrypt(""));
            }
        } else {
            ResultKt.throwOnFailure(obj);
            collector = (FlowCollector) this.L$0;
            // Throws CancellationException when the collecting job was cancelled, which stops the
            // walk before any listing.
            JobKt.ensureActive(getContext());
            File directory = this.$entry.getSecond();
            // A missing directory still counts as finished. The counter must drop, or the queue
            // would never close and the merged flow would never end.
            if (!directory.exists()) {
                if (this.$pending.decrementAndGet() <= 0) {
                    this.$queue.close(null);
                }
                return Unit.INSTANCE;
            }
            listFiles = directory.listFiles(new FileFilter() {
                @Override
                public final boolean accept(File file) {
                    return DirectoryWalker.acceptFile(file);
                }
            });
            // listFiles returns null on an I/O error or when the path is not a directory, and that
            // case is treated like an empty listing.
            if (listFiles == null || listFiles.length == 0) {
                if (this.$pending.decrementAndGet() <= 0) {
                    this.$queue.close(null);
                }
                return Unit.INSTANCE;
            }
            Intrinsics.checkNotNullExpressionValue(listFiles, StringDecryptor.decrypt(""));
            start = 0;
            length = listFiles.length;
        }
        int index = start;
        int count = length;
        while (index < count) {
            final File file = listFiles[index];
            // Checked once per entry, so cancellation also stops the loop partway through a large
            // directory.
            JobKt.ensureActive(getContext());
            if (file.isFile()) {
                String name = file.getName();
                Intrinsics.checkNotNullExpressionValue(name, StringDecryptor.decrypt(""));
                JunkItem defaultJunkItem = null;
                // The if/else chain means that the first matching suffix decides the subtype, and
                // a file that matches none of them is skipped without an item.
                if (StringDecryptor.endsWith(name, StringDecryptor.decrypt("")) || StringDecryptor.endsWith(name, StringDecryptor.decrypt(""))) {
                    defaultJunkItem = new ApkJunk();
                } else if (StringDecryptor.endsWith(name, StringDecryptor.decrypt(""))) {
                    defaultJunkItem = new TempJunk();
                } else if (StringDecryptor.endsWith(name, StringDecryptor.decrypt(""))) {
                    defaultJunkItem = new DefaultJunkItem();
                }
                if (defaultJunkItem != null) {
                    defaultJunkItem.setName(name);
                    String absolutePath = file.getAbsolutePath();
                    Intrinsics.checkNotNullExpressionValue(absolutePath, StringDecryptor.decrypt(""));
                    defaultJunkItem.setPath(absolutePath);
                    defaultJunkItem.setSize(file.length());
                    // The state is saved before emit, because a suspended emit returns from this
                    // method and the next call must rebuild the loop.
                    this.L$0 = collector;
                    this.L$1 = listFiles;
                    this.I$0 = index;
                    this.I$1 = count;
                    this.label = 1;
                    // On suspension the marker goes to the caller, and the method is re-entered
                    // later with label 1.
                    if (collector.emit(defaultJunkItem, this) == coroutineSuspended) {
                        return coroutineSuspended;
                    }
                }
            } else if (this.$entry.getFirst().intValue() < 4) {
                // Subdirectories are queued for up to four levels below a root.
                if (this.$entry.getFirst().intValue() != 0) {
                    // The counter is raised before the offer, so a walker finishing at the same
                    // moment cannot see zero and close the queue while this child is still unsent.
                    this.$pending.incrementAndGet();
                    // Example: an entry at depth 2 queues each subdirectory at depth 3, and a
                    // depth-3 entry queues at depth 4, which is listed but queues nothing further.
                    this.$queue.offer(new Pair(Boxing.boxInt(this.$entry.getFirst().intValue() + 1), file));
                } else {
                    // At root level a subdirectory whose lower-cased name equals one specific name
                    // is skipped entirely. Every other subdirectory is queued.
                    String name2 = file.getName();
                    Intrinsics.checkNotNullExpressionValue(name2, StringDecryptor.decrypt(""));
                    String lowerCase = name2.toLowerCase();
                    Intrinsics.checkNotNullExpressionValue(lowerCase, StringDecryptor.decrypt(""));
                    if (!Intrinsics.areEqual(lowerCase, StringDecryptor.decrypt(""))) {
                        this.$pending.incrementAndGet();
                        this.$queue.offer(new Pair(Boxing.boxInt(this.$entry.getFirst().intValue() + 1), file));
                    }
                }
            }
            index++;
        }
        // The last pending directory closes the queue.
        if (this.$pending.decrementAndGet() <= 0) {
            // This walker's own count is released only after all of its children were counted. The
            // counter can therefore reach zero only when nothing is queued or running, and closing
            // then ends consumeAsFlow.
            this.$queue.close(null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(FlowCollector<? super JunkItem> flowCollector, Continuation<? super Unit> continuation) {
        // Each call builds a fresh instance, so the walk starts at label 0 with the given
        // collector.
        return ((DirectoryWalker) (Object) create(flowCollector, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
