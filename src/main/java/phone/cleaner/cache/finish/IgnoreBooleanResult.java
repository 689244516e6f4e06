/*
 * A stateless one-argument callback that takes a Boolean, discards it and returns Unit;
 * CleanFinishActivity passes its singleton when it asks for an ad load.
 */
package phone.cleaner.cache.finish;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

final class IgnoreBooleanResult extends Lambda implements Function1 {
    public static final IgnoreBooleanResult instance = new IgnoreBooleanResult();

    IgnoreBooleanResult() {
        super(1);
    }

    public final void invoke(boolean result) {
        // The result is ignored.
    }

    @Override
    public Object invoke(Object p1) {
        // Casts and unboxes the argument, so a null or non-Boolean value throws.
        invoke(((Boolean) p1).booleanValue());
        return Unit.INSTANCE;
    }
}
