package phone.cleaner.cache.finish;

import gk.l_2;

import hk.m_2;

import tj.x_2;

/**
 * Callback for loadAd whose boolean result is not used.
 */
final class IgnoreBooleanResult extends m_2 implements l_2 {
    public static final IgnoreBooleanResult instance = new IgnoreBooleanResult();

    IgnoreBooleanResult() {
        super(1);
    }

    public final void invoke(boolean result) {
        // The result is ignored.
    }

    @Override
    public Object g(Object p1) {
        // A null argument would throw NullPointerException when unboxed.
        invoke(((Boolean) p1).booleanValue());
        return x_2.a;
    }
}
