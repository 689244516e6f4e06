package phone.cleaner.cache.finish;

import gk.a_2;

import hk.m_2;

import tj.x_2;

/**
 * Zero-argument callback for loadAd that does nothing.
 */
final class NoOpAction extends m_2 implements a_2 {
    public static final NoOpAction instance = new NoOpAction();

    NoOpAction() {
        super(0);
    }

    public final void invoke() {
        // Nothing to do.
    }

    @Override
    public Object a() {
        invoke();
        return x_2.a;
    }
}
