/*
 * Seeds the directory queue with the storage roots at depth 0 and emits nothing to its collector.
 * Its work is done through the shared counter and channel. Each existing root path adds one to the
 * counter before any pair is offered. If no root exists, the producer closes the channel itself.
 */
package app.junk.scan;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import android.content.Context;

import app.dbfiles.ExternalDirs;

import kotlin.Pair;
import kotlin.Unit;

import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.SendChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import app.core.StringDecryptor;

import kotlin.jvm.functions.Function2;

@DebugMetadata(c = "phone.cleaner.cache.junk.common.IsolateFileScanner$getJunks$3$1", f = "IsolateFileScanner.kt", l = {}, m = "invokeSuspend")
final class RootPathProducer extends SuspendLambda implements Function2<FlowCollector<? super String>, Continuation<? super Unit>, Object> {
    final Context $context;
    final AtomicInteger $pending;
    final Channel<Pair<Integer, File>> $queue;
    int label;

    RootPathProducer(Context context, AtomicInteger atomicInteger, Channel<Pair<Integer, File>> queue, Continuation<? super RootPathProducer> continuation) {
        super(2, (Continuation) continuation);
        this.$context = context;
        this.$pending = atomicInteger;
        this.$queue = queue;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        return (Continuation<Unit>) (Continuation) new RootPathProducer(this.$context, this.$pending, this.$queue, (Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        if (this.label != 0) {
            throw new IllegalStateException(StringDecryptor.decrypt(""));
        }
        ResultKt.throwOnFailure(obj);
        // ExternalDirs supplies the candidate root paths. A path that does not exist is dropped
        // and never counted.
        List<String> roots = ExternalDirs.getPaths(this.$context);
        ArrayList arrayList = new ArrayList();
        AtomicInteger atomicInteger = this.$pending;
        for (String str : roots) {
            File file = new File(str);
            if (file.exists()) {
                // Repeated paths are each counted and queued, so that directory is walked once per
                // repeat.
                atomicInteger.incrementAndGet();
                arrayList.add(new Pair(Boxing.boxInt(0), file));
            }
        }
        // All roots are counted before any is offered, which keeps the counter above zero until
        // every root has been queued.
        SendChannel queue = this.$queue;
        Iterator iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            queue.offer((Pair) iterator.next());
        }
        // With no existing root the counter stays 0, and no walker ever runs to close the channel.
        // Closing it here lets the merged flow finish with no items; when roots exist, the last
        // walker closes it instead.
        if (this.$pending.get() < 1) {
            this.$queue.close(null);
            return Unit.INSTANCE;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(FlowCollector<? super String> flowCollector, Continuation<? super Unit> continuation) {
        return ((RootPathProducer) (Object) create(flowCollector, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
