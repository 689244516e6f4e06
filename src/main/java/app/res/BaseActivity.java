package app.res;

import gj.CoroutineScope;
import coroutines.CoroutineScopeKt;

import filemanger.manager.iostudio.manager.ThemedActivity;

import coroutinecontext.CoroutineContext;

/**
 * Base activity that acts as a coroutine scope, cancelled in onDestroy.
 */
public abstract class BaseActivity extends ThemedActivity implements CoroutineScope {
    /**
     * Main-thread scope that holds every coroutine launched from this activity.
     */
    private final CoroutineScope delegate = CoroutineScopeKt.MainScope();

    @Override
    public CoroutineContext getCoroutineContext() {
        return delegate.getCoroutineContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels that scope with no cause, so launched jobs stop with the activity.
        CoroutineScopeKt.cancel$default(this, null, 1, null);
    }
}
