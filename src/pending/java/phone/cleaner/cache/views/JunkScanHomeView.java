/*
 * Wraps the inflated scan home layout in a FrameLayout and hands display, clicks and lifecycle to
 * a single ScanViewHandler. The handler is created lazily but forced in the constructor, which
 * inflates the layout into this view and runs setupViews once. Callers push a ScanState through
 * setState and a callback through setClickAction. A lifecycle owner that registers this view as an
 * observer drives the handler's wave through onResume and onPause.
 */
package phone.cleaner.cache.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import databinding.ScanHomeBinding;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

/**
 * Hosts the scan home layout and passes state, the click action and the onResume and onPause observer callbacks
 * on to a ScanViewHandler. The other callbacks only reach the defaults.
 */
public final class JunkScanHomeView extends FrameLayout implements DefaultLifecycleObserver {

    /**
     * Holds the one handler; its initializer inflates ScanHomeBinding with this view as parent,
     * and Lazy keeps that inflation to a single run.
     */
    private final Lazy<ScanViewHandler> viewHandlerLazy;

    private ScanViewHandler getViewHandler() {
        return viewHandlerLazy.getValue();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        DefaultLifecycleObserver.super.onResume(owner);
        // The handler starts its wave here and stops it in onPause, so both overrides must keep
        // forwarding to it.
        getViewHandler().onResume(owner);
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        DefaultLifecycleObserver.super.onPause(owner);
        getViewHandler().onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    /**
     * Passes defStyleAttr 0, so no default style attribute applies.
     */
    public JunkScanHomeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public final void setClickAction(Function0<Unit> function0) {
        getViewHandler().setClickAction(function0);
    }

    public JunkScanHomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // Must be assigned before any getViewHandler call; the next line forces the initializer,
        // so inflation happens during construction rather than on first use.
        this.viewHandlerLazy = LazyKt.lazy(() -> {
            return new ScanViewHandler(context, ScanHomeBinding.inflate(LayoutInflater.from(context), JunkScanHomeView.this));
        });
        getViewHandler().setupViews();
    }

    public final void setState(ScanState scanState) {
        Intrinsics.checkNotNullParameter(scanState, "state");
        getViewHandler().setState(scanState);
    }
}
