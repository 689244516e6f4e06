/*
 * Holds two Boolean LiveData flags for observers; update picks which flag to set from its first
 * argument.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class DualFlagViewModel extends ViewModel {
    private final MutableLiveData<Boolean> primaryFlag = new MutableLiveData<>();
    private final MutableLiveData<Boolean> secondaryFlag = new MutableLiveData<>();

    public final MutableLiveData<Boolean> getSecondaryFlag() {
        return this.secondaryFlag;
    }

    public final MutableLiveData<Boolean> getPrimaryFlag() {
        return this.primaryFlag;
    }

    /**
     * z true sets secondaryFlag, false sets primaryFlag; postValue may be called from any thread,
     * delivers on the main thread, and keeps only the last value posted before dispatch.
     */
    public final void update(boolean z, boolean z2) {
        if (z) {
            this.secondaryFlag.postValue(Boolean.valueOf(z2));
        } else {
            this.primaryFlag.postValue(Boolean.valueOf(z2));
        }
    }
}
