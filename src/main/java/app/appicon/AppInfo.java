/*
 * Wraps a ResolveInfo as a Glide model whose identity is its package name plus activity class
 * name, so AppIconModelLoader's cache keys match for the same activity.
 */
package app.appicon;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

public class AppInfo {
    private ResolveInfo resolveInfo;

    public AppInfo(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof AppInfo) {
            // With no ResolveInfo this object compares by identity only.
            if (resolveInfo == null) {
                return super.equals(o);
            }
            ActivityInfo activityInfo1 = resolveInfo.activityInfo;
            // The other AppInfo must hold a non-null ResolveInfo, or this line throws
            // NullPointerException.
            ActivityInfo activityInfo2 = ((AppInfo) o).resolveInfo.activityInfo;
            return activityInfo1.applicationInfo.packageName.equals(activityInfo2.applicationInfo.packageName)
                    && activityInfo1.name.equals(activityInfo2.name);
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        if (resolveInfo == null) {
            return super.hashCode();
        }
        // Matches equals: package "com.a" with activity ".Main" hashes the string "com.a.Main".
        return (resolveInfo.activityInfo.applicationInfo.packageName + resolveInfo.activityInfo.name).hashCode();
    }
}
