/*
 * Tracks whether the app is in the foreground through activity lifecycle callbacks, and only
 * between d() and e() pushes each change to the ad sessions' state publishers and to an optional
 * listener. An activity starting marks the app foreground. An activity stopping marks it
 * background only when the process importance is not foreground and no examined session's view has
 * window focus. One eager instance is shared through a(), and events arrive only after a(Context)
 * registers it with an Application.
 */
package com.iab.omid.library.inmobi.internal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

public class b_2 implements Application.ActivityLifecycleCallbacks
{
    @SuppressLint("StaticFieldLeak")
    private static b_2 d = new b_2();

    private a_2 c;
    // true while the app is treated as being in the background
    private boolean b;
    // true between d() and e()
    private boolean a;

    private b_2() {

    }

    public static b_2 a() {
        return d;
    }

    /**
     * Acts only on a real change: b is updated even while inactive, but sessions and the listener
     * hear of it only while a is true, and the listener gets the inverse, foreground.
     */
    private void a(boolean background) {
        if (b != background) {
            b = background;

            if(a) {
                c();

                if (c != null) {

                    c.a(!background);
                }
            }
        }
    }

    private void c() {
        boolean foreground = !b;

        for(com.iab.omid.library.inmobi.adsession.a_2 adSession: com.iab.omid.library.inmobi.internal.a_2.c().b()) {
            adSession.getAdSessionStatePublisher().a(foreground);
        }
    }

    /**
     * Any other Context is ignored, so no lifecycle events would arrive.
     */
    public void a(Context applicationContext) {
        if (applicationContext instanceof Application) {
            ((Application) applicationContext).registerActivityLifecycleCallbacks(this);
        }
    }

    public void a(a_2 listener) {
        this.c = listener;
    }

    ActivityManager.RunningAppProcessInfo b() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        return processInfo;
    }

    /**
     * Resets to foreground and pushes that to the sessions at once; the listener is not called
     * here.
     */
    public void d() {
        a = true;
        b = false;
        c();
    }

    /**
     * Also drops the listener, so a(listener) must be called again for notifications after the
     * next d().
     */
    public void e() {
        a = false;
        b = false;
        c = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        a(false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean background = (b().importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        boolean allWindowsAreInactive = true;

        for(com.iab.omid.library.inmobi.adsession.a_2 adSession: com.iab.omid.library.inmobi.internal.a_2.c().a()) {
            // Only sessions whose f() is true are examined.
            if(adSession.f()) {
                View view = adSession.c();
                if (view != null && view.hasWindowFocus()) {
                    allWindowsAreInactive = false;
                }
            }
        }

        // Example: importance is not foreground but one examined session's view has focus, so
        // background is false and the state stays foreground.
        background = (background && allWindowsAreInactive);
        a(background);
    }

    public interface a_2 {
        void a(boolean foreground);
    }

}
