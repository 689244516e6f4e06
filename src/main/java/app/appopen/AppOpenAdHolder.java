/*
 * Keeps one process-wide slot for the app-open ad manager whose ad last finished loading, so other
 * code can ask whether a fresh ad is ready.
 */
package app.appopen;

public class AppOpenAdHolder {
    private static AppOpenAdHolder instance;

    private AppOpenAdManager manager;

    private AppOpenAdHolder() {}

    public static AppOpenAdHolder getInstance() {
        if (instance == null) {
            instance = new AppOpenAdHolder();
        }
        return instance;
    }

    public void clear() {
        this.manager = null;
    }

     /**
      * Returns null both when the slot is empty and when the stored ad has expired; an expired
      * manager stays stored until clear or setManager replaces it.
      */
     public AppOpenAdManager getReadyManager() {
        if (manager != null && manager.isAdAvailable()) {
            return manager;
        }
        return null;
     }

    public boolean hasReadyManager() {
         return (getReadyManager() != null);
    }

    public void setManager(AppOpenAdManager manager) {
        this.manager = manager;
    }
}
