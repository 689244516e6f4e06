/*
 * Glide ModelLoader that turns an AppInfo into a Drawable load, fetched by AppIconFetcher; width,
 * height and options are ignored.
 */
package app.appicon;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

public class AppIconModelLoader implements ModelLoader<AppInfo, Drawable> {


    @Override
    public LoadData<Drawable> buildLoadData(@NonNull AppInfo appInfo, int width, int height, @NonNull Options options) {
        // ObjectKey relies on AppInfo.equals and hashCode, so two AppInfo objects for the same
        // package and activity share one cache key.
        return new LoadData<>(
                new ObjectKey(appInfo),
                new AppIconFetcher(appInfo));
    }

    @Override
    public boolean handles(@NonNull AppInfo appInfo) {
        // Accepts every AppInfo.
        return true;
    }
}
