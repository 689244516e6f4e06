package app.viewmodel;

import androidx.lifecycle.c0_2;
import androidx.lifecycle.t0_2;

public final class DualFlagViewModel extends t0_2 {
    private final c0_2<Boolean> primaryFlag = new c0_2<>();
    private final c0_2<Boolean> secondaryFlag = new c0_2<>();

    public final c0_2<Boolean> getSecondaryFlag() {
        return this.secondaryFlag;
    }

    public final c0_2<Boolean> getPrimaryFlag() {
        return this.primaryFlag;
    }

    /**
     * z chooses the target: true hands z2 to secondaryFlag, false hands it to primaryFlag.
     */
    public final void update(boolean z, boolean z2) {
        if (z) {
            this.secondaryFlag.l(Boolean.valueOf(z2));
        } else {
            this.primaryFlag.l(Boolean.valueOf(z2));
        }
    }
}
