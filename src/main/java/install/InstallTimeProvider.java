package install;

import android.content.Context;
import android.content.pm.PackageInfo;

import filemanger.manager.iostudio.manager.MyApplication;

/**
 * When this app was installed, read from the package manager: first install time and last
 * update time. A new user installed this version fresh (never updated from an older one).
 */
public class InstallTimeProvider {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static InstallTimeProvider instance;

    private final long installTime;
    private final long updateTime;

    private InstallTimeProvider(Context context) {
        long first = System.currentTimeMillis();
        long last = first;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            first = info.firstInstallTime;
            last = info.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        installTime = first;
        updateTime = last;
    }

    public static synchronized InstallTimeProvider getInstance() {
        if (instance == null) {
            instance = new InstallTimeProvider(MyApplication.requireApp());
        }
        return instance;
    }

    public long getInstallTime() {
        return installTime;
    }

    /** Installed fresh with this version, never updated. */
    public boolean isNewUser() {
        return installTime == updateTime;
    }

    public boolean isOldUser() {
        return !isNewUser();
    }

    /** Installed less than a day ago. */
    public boolean isNewInstall() {
        return System.currentTimeMillis() - installTime < DAY_MS;
    }

    /** The first day after install. */
    public boolean isWithinTrialPeriod() {
        return isNewInstall();
    }
}
