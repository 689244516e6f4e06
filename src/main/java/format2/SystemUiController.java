/*
 * Switches an Activity between a fullscreen state and a normal system UI state, and reports each
 * change to one optional listener. hideUi and showUi record the visible field and rebuild the
 * system UI visibility bits through applyUiFlags, using NavigationBarUtils and DeviceFlags checks.
 * They then notify the listener; the force argument changes which of these steps run.
 */
package format2;

import android.app.Activity;

import app.util.DeviceFlags;

public class SystemUiController {

    private final Activity activity;
    private UiVisibilityListener listener;
    private boolean visible = true;

    public interface UiVisibilityListener {
        void onUiVisibilityChanged(boolean visible);
    }

    public SystemUiController(Activity activity) {
        this.activity = activity;
    }

    /**
     * The flags bits are always applied, but flags2 bits are merged only when
     * DeviceFlags.shouldApplyNavigationFlags() is true. Each call replaces the whole visibility
     * value, so bits set while hiding are dropped when showing.
     */
    private void applyUiFlags(boolean visible) {
        int flags2 = 0;
        int flags = 0;
        if (NavigationBarUtils.supportsFullscreenLayout()) {
            flags |= 0x500;
            flags2 |= 0x200;
        }

        // When hiding, lowProfileNeedsNavigationFlags decides whether the 0x1 bit goes into flags2
        // or flags. The further bits are added only when navigation is not always visible.
        if (!visible) {
            activity.getWindow().addFlags(1024);
            if (NavigationBarUtils.lowProfileNeedsNavigationFlags()) {
                flags2 |= 0x1;
            } else {
                flags |= 0x1;
            }
            if (!DeviceFlags.isNavigationAlwaysVisible()) {
                flags2 |= 0x2;
                if (NavigationBarUtils.supportsImmersiveMode()) {
                    flags |= 0x800;
                }
                if (NavigationBarUtils.supportsFullscreenLayout()) {
                    flags |= 0x4;
                }
            }
        } else {
            activity.getWindow().clearFlags(1024);
            NavigationBarUtils.lowProfileNeedsNavigationFlags();
            flags |= 0x0;
        }

        if (DeviceFlags.shouldApplyNavigationFlags()) {
            flags |= flags2;
        }

        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public void hideUi() {
        hideUi(false);
    }

    /**
     * With force the UI is still hidden, but the listener is not told.
     */
    public void hideUi(boolean force) {
        visible = false;
        applyUiFlags(false);

        if (!force && listener != null) {
            listener.onUiVisibilityChanged(false);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void onUiTapped() {
    }

    public void setListener(UiVisibilityListener listener) {
        this.listener = listener;
    }

    public void showUi() {
        showUi(false);
    }

    /**
     * With force the flags are not reapplied, yet visible is still set and the listener is still
     * notified, the reverse of what force skips in hideUi.
     */
    public void showUi(boolean force) {
        visible = true;
        if (!force) {
            applyUiFlags(true);
        }
        if (listener != null) {
            listener.onUiVisibilityChanged(true);
        }
    }
}
