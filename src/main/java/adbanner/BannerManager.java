package adbanner;

import android.view.ViewGroup;

import java.lang.ref.WeakReference;

/**
 * Knows which banner container shows a banner now, so a screen coming back does not load again
 * into the container that already holds one.
 */
public class BannerManager {
    private static final BannerManager instance = new BannerManager();

    private WeakReference<ViewGroup> activeContainer = new WeakReference<>(null);

    public static BannerManager getInstance() {
        return instance;
    }

    public ViewGroup getActiveContainer() {
        return activeContainer.get();
    }

    void setActiveContainer(ViewGroup container) {
        activeContainer = new WeakReference<>(container);
    }

    void clearActiveContainer(ViewGroup container) {
        if (activeContainer.get() == container) {
            activeContainer = new WeakReference<>(null);
        }
    }
}
