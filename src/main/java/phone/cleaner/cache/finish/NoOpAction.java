/*
 * A stateless zero-argument callback that does nothing and returns Unit; CleanFinishActivity
 * passes its singleton to the ad controller's load call.
 */
package phone.cleaner.cache.finish;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

final class NoOpAction extends Lambda implements Function0 {
    public static final NoOpAction instance = new NoOpAction();

    NoOpAction() {
        super(0);
    }

    @Override
    public Object invoke() {
        // Nothing to do.
        return Unit.INSTANCE;
    }
}
