package filemanger.manager.iostudio.manager.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import apkicon.ApkIconLoaderFactory;
import apkicon.ApkIconModel;

import appicon.AppIconLoaderFactory;
import appicon.AppIconModel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import java.io.InputStream;

import module.BaseGlideModule;

public class MediaModule extends BaseGlideModule {

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    super.registerComponents(context, glide, registry);
    registry.o(ApkIconModel.class, InputStream.class, new ApkIconLoaderFactory());
    registry.o(AppIconModel.class, Bitmap.class, new AppIconLoaderFactory());
  }


}
