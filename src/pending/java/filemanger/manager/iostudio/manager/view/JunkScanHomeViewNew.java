/*
 * A frame layout that hands all of its work to a ScanViewHandler, which ViewHandlerFactory creates
 * lazily from this view. The constructor forces the handler into being and calls init at once, so
 * the lazy holder is resolved during construction. Scan start, the click action and state changes
 * go straight to the handler. As a lifecycle observer the view forwards only pause and resume to
 * the handler; the other callbacks keep the interface defaults.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import ci.ViewState;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

public final class JunkScanHomeViewNew extends FrameLayout implements DefaultLifecycleObserver {
    public Map<Integer, View> findViewCache;
    private final Lazy viewHandlerLazy;

    public JunkScanHomeViewNew(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Map<Integer, View> map = new LinkedHashMap<>();
        this.findViewCache = map;
        // Must be assigned before the init call on the next line, because getViewHandler reads
        // this field and would otherwise dereference null.
        this.viewHandlerLazy = LazyKt.lazy(new ViewHandlerFactory(this));
        getViewHandler().init();
    }

    private final ScanViewHandler getViewHandler() {
        return (ScanViewHandler) this.viewHandlerLazy.getValue();
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        // The interface default is empty, so only the handler's pause does real work; a null owner
        // throws before the handler is reached.
        Intrinsics.checkNotNullParameter(owner, "owner");
        DefaultLifecycleObserver.super.onPause(owner);
        getViewHandler().onPause(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        DefaultLifecycleObserver.super.onResume(owner);
        getViewHandler().onResume(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    /**
     * The two-argument form is the one layout inflation calls; it passes 0 as the default style
     * attribute.
     */
    public JunkScanHomeViewNew(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public final void startScan() {
        getViewHandler().startScan();
    }

    public final void setClickAction(Function0<Unit> action) {
        getViewHandler().setClickAction(action);
    }

    public final void setState(ViewState state) {
        // A null state throws here, before it can reach the handler.
        Intrinsics.checkNotNullParameter(state, "state");
        getViewHandler().setState(state);
    }
}
