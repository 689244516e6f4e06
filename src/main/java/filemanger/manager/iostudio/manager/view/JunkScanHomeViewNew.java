package filemanger.manager.iostudio.manager.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.d_2;
import androidx.lifecycle.e_2;
import androidx.lifecycle.p_2;

import ci.ViewState;

import gk.a_2;

import hk.l_2;

import java.util.LinkedHashMap;
import java.util.Map;

import tj.h_2;
import tj.i_2;
import tj.x_2;

/**
 * Scan view for the home screen that hands all of its work to a ScanViewHandler.
 */
public final class JunkScanHomeViewNew extends FrameLayout implements e_2 {
    public Map<Integer, View> findViewCache;
    private final h_2 viewHandlerLazy;

    public JunkScanHomeViewNew(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        Map<Integer, View> map = new LinkedHashMap<>();
        this.findViewCache = map;
        this.viewHandlerLazy = i_2.a(new ViewHandlerFactory(this));
        // init runs in the constructor, so the handler is created as soon as the view is.
        getViewHandler().init();
    }

    private final ScanViewHandler getViewHandler() {
        return (ScanViewHandler) this.viewHandlerLazy.getValue();
    }

    /**
     * Only h and e are forwarded to the view handler. The other lifecycle callbacks do not reach
     * it.
     */
    @Override
    public void h(p_2 owner) {
        l_2.f(owner, "owner");
        d_2.c(this, owner);
        getViewHandler().h(owner);
    }

    @Override
    public void e(p_2 owner) {
        l_2.f(owner, "owner");
        d_2.d(this, owner);
        getViewHandler().e(owner);
    }

    @Override
    public void j(p_2 owner) {
        d_2.b(this, owner);
    }

    @Override
    public void k(p_2 owner) {
        d_2.e(this, owner);
    }

    @Override
    public void f(p_2 owner) {
        d_2.a(this, owner);
    }

    @Override
    public void i(p_2 owner) {
        d_2.f(this, owner);
    }

    public JunkScanHomeViewNew(Context context, AttributeSet attributeSet) {
        // Uses default style attribute 0.
        this(context, attributeSet, 0);
    }

    /**
     * All public operations go to the same handler instance.
     */
    public final void startScan() {
        getViewHandler().startScan();
    }

    public final void setClickAction(a_2<x_2> action) {
        getViewHandler().setClickAction(action);
    }

    public final void setState(ViewState state) {
        l_2.f(state, "state");
        getViewHandler().setState(state);
    }
}
