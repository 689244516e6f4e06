package app.res;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

import filemanger.manager.iostudio.manager.ThemedActivity;

import kotlin.coroutines.CoroutineContext;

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

    /**
     * Activities that call setContentView themselves in onCreate keep 0, and ThemedActivity then
     * sets no layout.
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels that scope with no cause, so launched jobs stop with the activity.
        CoroutineScopeKt.cancel(this, null);
    }
}
