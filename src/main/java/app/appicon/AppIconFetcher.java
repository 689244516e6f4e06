/*
 * Loads an app's icon as a Glide DataFetcher. loadData resolves the activity again through the
 * package manager and falls back to the ResolveInfo already held by the AppInfo. It then hands the
 * icon, or a failure, to Glide's callback on the calling thread. The data source is reported as
 * LOCAL, and cleanup and cancel do nothing, so a load that has started cannot be stopped early.
 */
package app.appicon;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import filemanger.manager.iostudio.manager.MyApplication;

public class AppIconFetcher implements DataFetcher<Drawable> {
    private final AppInfo info;
    public AppIconFetcher(AppInfo info) {
        this.info = info;
    }

    @NonNull
    @Override
    public Class<Drawable> getDataClass() {
        return Drawable.class;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
        // Both names come from the stored ResolveInfo, so the AppInfo must carry a non-null
        // ResolveInfo with activity and application info.
        final String className = info.getResolveInfo().activityInfo.name;
        final String packageName = info.getResolveInfo().activityInfo.applicationInfo.packageName;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        PackageManager pm = MyApplication.requireApp().getPackageManager();
        // Resolving the explicit component returns the package manager's current entry; a null
        // result, such as when the activity no longer resolves, falls back to the stored
        // ResolveInfo.
        ResolveInfo result = pm.resolveActivity(intent, 0);
        if (result == null) {
            result = info.getResolveInfo();
        }
        Drawable icon = result.loadIcon(pm);
        // A null icon is reported through onLoadFailed, so Glide treats the request as failed
        // instead of receiving null data.
        if (icon != null) {
            callback.onDataReady(icon);
        } else {
            callback.onLoadFailed(new RuntimeException("No frame found"));
        }
    }
}
