/*
 * A container that inflates a scan progress layout into itself and passes lifecycle events, state,
 * a click callback and refresh requests to a ScanViewHandler built around that layout. The handler
 * is created lazily, but the constructor forces it at once, so the layout exists as soon as the
 * view does and starts in its ready state.
 */
package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.binding.ScanProgressBinding;

import kotlin.jvm.functions.Function0;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

public final class JunkScanHomeView extends FrameLayout implements DefaultLifecycleObserver {
  private final Lazy viewHandlerLazy;

  public JunkScanHomeView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public JunkScanHomeView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.viewHandlerLazy = LazyKt.lazy(() -> createViewHandler(this));
    this.getViewHandler().showScanReady();
  }

  private final ScanViewHandler getViewHandler() {
    return (ScanViewHandler)this.viewHandlerLazy.getValue();
  }

  private static final ScanViewHandler createViewHandler(JunkScanHomeView view) {
    // Inflating with attachToRoot set to true adds the layout as a child of this view.
    ScanProgressBinding binding = ScanProgressBinding.inflate(LayoutInflater.from(view.getContext()), view, true);
    Context context = view.getContext();
    return new ScanViewHandler(context, binding);
  }

  @Override
  public void onResume(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onResume(owner);
    this.getViewHandler().onResume(owner);
  }

  @Override
  public void onPause(LifecycleOwner owner) {
    DefaultLifecycleObserver.super.onPause(owner);
    this.getViewHandler().onPause(owner);
  }

  public final void refresh() {
    this.getViewHandler().stopTextAnimation();
  }

  public final void setClickAction(Function0<Unit> action) {
    this.getViewHandler().setCallback(action);
  }

  public final void setState(ViewState state) {
    this.getViewHandler().setStateListener(state);
  }
}
