package startup;

import install.InstallTimeProvider;

/**
 * Work done once when the process starts: the install times are read now, so every later
 * new-user or trial check of this run uses the same values.
 */
public final class AppStartup {

    private AppStartup() {
    }

    public static void init() {
        InstallTimeProvider.getInstance();
    }
}
