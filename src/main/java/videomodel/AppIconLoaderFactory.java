/*
 * Plugs video-frame loading into Glide: build hands out a loader that accepts any AppIconModel
 * with a path and gives each load its own Fetcher. The Fetcher opens the file with a
 * MediaMetadataRetriever, takes one frame, passes it to Glide's callback and then releases the
 * retriever. Nothing is shared between loads, so teardown has nothing to free.
 */
package videomodel;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import app.media.EncryptedChannelSource;
import app.media.EncryptedStreamSource;
import app.util.FileUtil;

/**
 * Takes a frame of a video file (the one nearest one second in) as its thumbnail.
 */
public class AppIconLoaderFactory implements ModelLoaderFactory<AppIconModel, Bitmap> {

    @NonNull
    @Override
    public ModelLoader<AppIconModel, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<AppIconModel, Bitmap>() {
            @Override
            public LoadData<Bitmap> buildLoadData(@NonNull AppIconModel model, int width, int height,
                                                  @NonNull Options options) {
                // The cache key is the model, which equals by path alone, so two loads of one path
                // share a cached frame; width, height and options are not used.
                return new LoadData<>(new ObjectKey(model), new Fetcher(model.path));
            }

            @Override
            public boolean handles(@NonNull AppIconModel model) {
                // Refusing null paths keeps the fetcher from calling startsWith on null.
                return model.path != null;
            }
        };
    }

    @Override
    public void teardown() {
    }

    static class Fetcher implements DataFetcher<Bitmap> {
        private final String path;

        Fetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource with a MediaDataSource exists from API 23; below that, safe-folder
                // paths also take the plain branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && path.startsWith(FileUtil.safeFolderDir)) {
                    // Safe-folder files are encrypted; the retriever reads them decrypted.
                    retriever.setDataSource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? new EncryptedChannelSource(path) : new EncryptedStreamSource(path));
                } else {
                    retriever.setDataSource(path);
                }
                // The time is in microseconds, so this asks for the key frame nearest the 1 s
                // mark.
                Bitmap frame = retriever.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    frame = retriever.getFrameAtTime();
                }
                if (frame == null) {
                    callback.onLoadFailed(new IllegalStateException("No frame in " + path));
                } else {
                    callback.onDataReady(frame);
                }
            } catch (Exception e) {
                // Failures in opening or decoding reach Glide through the callback instead of
                // leaving loadData.
                callback.onLoadFailed(e);
            } finally {
                try {
                    // Runs on success and failure alike; an error here is dropped because the
                    // callback has already had its answer.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void cleanup() {
        }

        /**
         * A load in progress is not interrupted; it runs on to its callback.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
