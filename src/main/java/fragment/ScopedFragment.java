/*
 * Gives file-list fragments a main-thread coroutine scope. The scope's context is exposed through
 * CoroutineScope and cancelled in onDestroy, so coroutines launched on the fragment stop when it
 * is destroyed.
 */
package fragment;

import androidx.annotation.NonNull;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public abstract class ScopedFragment<T> extends BaseFileListFragment<T> implements CoroutineScope {
    private final CoroutineScope scope = CoroutineScopeKt.MainScope();

    @Override
    public void onDestroy() {
        super.onDestroy();
        CoroutineScopeKt.cancel(this, null);
    }

    @Override
    @NonNull
    public CoroutineContext getCoroutineContext() {
        return scope.getCoroutineContext();
    }
}
