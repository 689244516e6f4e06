/*
 * Glide loader that gives the icon inside an APK file as a Drawable. The factory builds a
 * ModelLoader for ApkThumbnailModel. Each load gets a cache key from the model and a Fetcher for
 * its path. The Fetcher has PackageManager parse the archive and points the archive's application
 * info at the file. It then hands the loaded icon to Glide, or reports a failure when the file
 * can't be read as a package.
 */
package apkthumb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Loads the icon of an APK file through PackageManager, which reads the archive itself.
 */
public class ApkThumbnailLoaderFactory implements ModelLoaderFactory<ApkThumbnailModel, Drawable> {
    private final Context context;

    public ApkThumbnailLoaderFactory(Context context) {
        // Only the application context is kept, so no activity is held through this factory.
        this.context = context.getApplicationContext();
    }

    @NonNull
    @Override
    public ModelLoader<ApkThumbnailModel, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<ApkThumbnailModel, Drawable>() {
            @Override
            public LoadData<Drawable> buildLoadData(@NonNull ApkThumbnailModel model, int width, int height,
                                                    @NonNull Options options) {
                // ObjectKey relies on the model's equals and hashCode, which compare only the
                // path, so two models with the same path share a cached icon.
                return new LoadData<>(new ObjectKey(model), new Fetcher(context, model.path));
            }

            @Override
            public boolean handles(@NonNull ApkThumbnailModel model) {
                // Models without a path are turned away here, so no Fetcher is built for a null
                // path.
                return model.path != null;
            }
        };
    }

    @Override
    public void teardown() {
    }

    static class Fetcher implements DataFetcher<Drawable> {
        private final Context context;
        private final String path;

        Fetcher(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            // getPackageArchiveInfo returns null when the file is missing or not a readable
            // package, and the load then ends as failed.
            if (info == null || info.applicationInfo == null) {
                callback.onLoadFailed(new IllegalArgumentException("Not an APK: " + path));
                return;
            }
            ApplicationInfo app = info.applicationInfo;
            // The archive's resources are found only through these two paths.
            app.sourceDir = path;
            app.publicSourceDir = path;
            callback.onDataReady(app.loadIcon(pm));
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Drawable> getDataClass() {
            return Drawable.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            // The icon comes from a file on the device, hence LOCAL.
            return DataSource.LOCAL;
        }
    }
}
