/*
 * Runs as the onStart action of the junk flow, so the root listing completes before the channel is
 * consumed. It gets the listing flow from EmptyFolderScanner, moves it onto the IO dispatcher and
 * collects it, discarding each value. It emits nothing into the junk flow's own collector. The
 * state machine resumes at label 1 after obtaining the flow and at label 2 after collecting it.
 */
package app.junk.scan;

import android.content.Context;

import kotlinx.coroutines.Dispatchers;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlinx.coroutines.channels.Channel;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import app.core.StringDecryptor;

import kotlin.jvm.functions.Function2;

// Runs the root folder listing, which seeds the channel, when the junk flow starts.
@DebugMetadata(c = "phone.cleaner.cache.junk.common.EmptyFolderScanner$getJunks$3", f = "EmptyFolderScanner.kt", l = {106, 106}, m = "invokeSuspend")
final class JunkEmitter extends SuspendLambda implements Function2<FlowCollector<? super EmptyFolderJunk>, Continuation<? super Unit>, Object> {

    final Context context;
    final AtomicInteger counter;
    final Channel<File> channel;
    int label;

    JunkEmitter(Context context, AtomicInteger counter, Channel<File> channel, Continuation<? super JunkEmitter> continuation) {
        super(2, (Continuation) continuation);
        this.context = context;
        this.counter = counter;
        this.channel = channel;
    }

    @Override
    public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
        // The FlowCollector argument is not kept, since nothing is emitted to it.
        return (Continuation<Unit>) (Continuation) new JunkEmitter(context, counter, channel, (Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        int state = label;
        if (state != 0) {
            if (state != 1) {
                if (state != 2) {
                    throw new IllegalStateException(StringDecryptor.decrypt(""));
                }
                ResultKt.throwOnFailure(obj);
                return Unit.INSTANCE;
            }
            // Resumed at label 1, obj holds the listing Flow and execution falls through to
            // collect it.
            ResultKt.throwOnFailure(obj);
        } else {
            ResultKt.throwOnFailure(obj);
            this.label = 1;
            // foldersToScan returns a Flow object rather than the suspension marker, so execution
            // continues with obj already the Flow.
            obj = EmptyFolderScanner.access$foldersToScan(EmptyFolderScanner.INSTANCE, context, counter, channel, this);
            if (obj == suspended) {
                return suspended;
            }
        }
        // flowOn moves the directory listing onto the IO dispatcher, whatever context collects the
        // junk flow.
        Flow folders = FlowKt.flowOn((Flow) obj, Dispatchers.getIO());
        this.label = 2;
        // collect with no action drains the listing and drops its values; onStart lets the channel
        // be consumed only after this returns.
        if (FlowKt.collect(folders, this) == suspended) {
            return suspended;
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(FlowCollector<? super EmptyFolderJunk> flowCollector, Continuation<? super Unit> continuation) {
        return ((JunkEmitter) (Object) create(flowCollector, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
