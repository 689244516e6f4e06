package phone.cleaner.cache.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.d_2;

import databinding.ScanHomeBinding;

import functions.Function0;

import jvm.Intrinsics;

import lang.Lazy;
import lang.LazyKt;
import lang.Unit;

/**
 * Hosts the scan home layout and passes state, the click action and the e and h observer callbacks
 * on to a ScanViewHandler. The other callbacks only reach d_2.
 */
public final class JunkScanHomeView extends FrameLayout implements DefaultLifecycleObserver {

    private final Lazy<ScanViewHandler> viewHandlerLazy;

    private ScanViewHandler getViewHandler() {
        return viewHandlerLazy.getValue();
    }

    @Override
    public void e(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        d_2.d(this, owner);
        // The handler starts its wave here and stops it in h, so both overrides must keep
        // forwarding to it.
        getViewHandler().e(owner);
    }

    @Override
    public void f(LifecycleOwner owner) {
        d_2.a(this, owner);
    }

    @Override
    public void h(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        d_2.c(this, owner);
        getViewHandler().h(owner);
    }

    @Override
    public void i(LifecycleOwner owner) {
        d_2.f(this, owner);
    }

    @Override
    public void j(LifecycleOwner owner) {
        d_2.b(this, owner);
    }

    @Override
    public void k(LifecycleOwner owner) {
        d_2.e(this, owner);
    }

    public JunkScanHomeView(Context context, AttributeSet attrs) {
        // Passes 0 as defStyleAttr, so no default style attribute applies.
        this(context, attrs, 0);
    }

    public final void setClickAction(Function0<Unit> function0) {
        getViewHandler().setClickAction(function0);
    }

    public JunkScanHomeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        this.viewHandlerLazy = LazyKt.lazy(() -> {
            return new ScanViewHandler(context, ScanHomeBinding.inflate(LayoutInflater.from(context), JunkScanHomeView.this));
        });
        // Reading the lazy right away inflates the binding, with this view as parent, inside the
        // constructor. Views are then wired before any setter or observer call.
        getViewHandler().setupViews();
    }

    public final void setState(ScanState scanState) {
        Intrinsics.checkNotNullParameter(scanState, "state");
        getViewHandler().setState(scanState);
    }
}
