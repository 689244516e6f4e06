/*
 * Runs RefreshingBannerAd.requestNewAd on the main thread once the refresh interval since the
 * owner's last load has passed.
 */
package com.torsavia.adcool.banner;

import android.os.Handler;
import android.os.Looper;

class RefreshTask implements Runnable {

    private final RefreshingBannerAd owner;
    private final long deadlineMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RefreshTask(RefreshingBannerAd owner) {
        this.owner = owner;

        // Fixed at construction, so a newer lastLoadTime needs a new task.
        deadlineMillis = owner.lastLoadTime + com.torsavia.adcool.banner.RefreshingBannerAd.REFRESH_INTERVAL_MILLIS;
    }

    private void scheduleAt(long delay) {
        handler.removeCallbacks(this);
        handler.postDelayed(this, delay);
    }

    void cancel() {
        handler.removeCallbacks(this);
    }

    void reschedule() {
        long now = System.currentTimeMillis();
        // Example: a lastLoadTime of 10,000 gives a deadline of 70,000, so at 65,000 the delay is
        // 5,000 ms; any past deadline waits the 100 ms floor.
        scheduleAt(Math.max(deadlineMillis - now, 100));
    }

    @Override
    public void run() {
        owner.requestNewAd();
    }
}
