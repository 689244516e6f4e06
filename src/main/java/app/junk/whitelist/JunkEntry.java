/*
 * One whitelist row that cannot change, whose equality and hash use both the package name and the
 * app name, so two rows for one package with different labels count as different.
 */
package app.junk.whitelist;

import java.util.Objects;

/**
 * An app kept out of junk cleaning: one row of the whitelist table (pkg_name, app_name).
 */
public final class JunkEntry {
    private final String packageName;
    private final String appName;

    public JunkEntry(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JunkEntry)) {
            return false;
        }
        JunkEntry other = (JunkEntry) o;
        // Objects.equals accepts nulls, so two entries with null package names match.
        return Objects.equals(packageName, other.packageName) && Objects.equals(appName, other.appName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, appName);
    }
}
