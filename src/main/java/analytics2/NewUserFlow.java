/*
 * Logs funnel steps as NewUserFlow events for new users only, until a label ending in "/success"
 * sets the stored is_new_flow_end flag; after that, every step is dropped.
 */
package analytics2;

import app.util.PrefStore;

import install.InstallTimeProvider;

public class NewUserFlow {

    public static void trackNewUserFlow(String label) {
        if (!InstallTimeProvider.getInstance().isNewUser()) {
            return;
        }
        if (PrefStore.getBoolean2("is_new_flow_end", false)) {
            return;
        }
        Analytics.trackEvent("NewUserFlow", label);
        if (label.endsWith("/success")) {
            markNewFlowEnd();
        }
    }

    public static void markNewFlowEnd() {
        PrefStore.putBoolean2("is_new_flow_end", true);
    }
}
