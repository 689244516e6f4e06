/*
 * Factory Glide calls to obtain the AppInfo-to-Drawable loader; each build returns a new stateless
 * AppIconModelLoader, and teardown has nothing to release.
 */
package app.appicon;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class AppIconModelLoaderFactory implements ModelLoaderFactory<AppInfo, Drawable> {
    @NonNull
    @Override
    public ModelLoader<AppInfo, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new AppIconModelLoader();
    }

    @Override
    public void teardown() {
    }
}
