/*
 * Flow collector that discards every value and returns Unit at once. It drains the root producer,
 * whose effect lies only in the shared counter and channel.
 */
package app.junk.scan;

import kotlinx.coroutines.flow.FlowCollector;
import kotlin.coroutines.Continuation;
import kotlin.Unit;

final class IgnoringCollector<T> implements FlowCollector {
    public static final IgnoringCollector INSTANCE = new IgnoringCollector<>();

    IgnoringCollector() {
    }

    public final Object consume(String str, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }

    @Override
    public Object emit(Object obj, Continuation continuation) {
        return consume((String) obj, continuation);
    }
}
