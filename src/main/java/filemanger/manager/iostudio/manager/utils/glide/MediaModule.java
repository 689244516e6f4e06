/*
 * Registers four custom model loaders with Glide so that requests made from these model types can
 * be loaded: two produce an InputStream, one a Bitmap and one a Drawable. The @GlideModule
 * annotation lets Glide's annotation processor pick this module up as the app-wide configuration.
 */
package filemanger.manager.iostudio.manager.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import audiomodel.ApkIconLoaderFactory;
import audiomodel.ApkIconModel;

import videomodel.AppIconLoaderFactory;
import videomodel.AppIconModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.io.InputStream;

import apkthumb.ApkThumbnailLoaderFactory;
import apkthumb.ApkThumbnailModel;

import loader.AudioFetchLoaderFactory;
import loader.AudioFetchModel;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class MediaModule extends AppGlideModule {

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    super.registerComponents(context, glide, registry);
    // prepend puts a loader ahead of any already registered for the same model and data pair, so
    // it is tried first; the append call adds the thumbnail loader after the existing ones
    // instead.
    registry.prepend(ApkIconModel.class, InputStream.class, new ApkIconLoaderFactory());
    registry.prepend(AppIconModel.class, Bitmap.class, new AppIconLoaderFactory());
    registry.append(ApkThumbnailModel.class, Drawable.class, new ApkThumbnailLoaderFactory(context));
    registry.prepend(AudioFetchModel.class, InputStream.class, new AudioFetchLoaderFactory());
  }


}
