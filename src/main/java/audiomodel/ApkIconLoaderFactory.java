/*
 * Plugs audio cover art into Glide. The factory builds a loader that accepts an ApkIconModel with
 * a path, keys the load by the model and hands a Fetcher the path. The Fetcher opens the file with
 * MediaMetadataRetriever, reading files under the safe folder through a decrypting source. It then
 * passes the embedded picture's bytes on as a stream for Glide to decode.
 */
package audiomodel;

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

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Reads the embedded cover of an audio file as encoded image bytes; Glide decodes them.
 */
public class ApkIconLoaderFactory implements ModelLoaderFactory<ApkIconModel, InputStream> {

    @NonNull
    @Override
    public ModelLoader<ApkIconModel, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        // The loader keeps no state and never uses width, height or options, because the cover
        // bytes are returned as stored.
        return new ModelLoader<ApkIconModel, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(@NonNull ApkIconModel model, int width, int height,
                                                       @NonNull Options options) {
                // The cache key is the model itself, so models with equal paths share cached
                // results through ApkIconModel's equals and hashCode.
                return new LoadData<>(new ObjectKey(model), new Fetcher(model.path));
            }

            @Override
            public boolean handles(@NonNull ApkIconModel model) {
                // A model without a path is declined here, so the fetcher never gets a null path
                // to call startsWith on.
                return model.path != null;
            }
        };
    }

    @Override
    public void teardown() {
    }

    static class Fetcher implements DataFetcher<InputStream> {
        private final String path;
        private InputStream stream;

        Fetcher(String path) {
            this.path = path;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Below API 23 the safe-folder check is skipped and every path goes to the plain
                // setDataSource. On N and later the channel-based source is used, and on M the
                // stream-based one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && path.startsWith(FileUtil.safeFolderDir)) {
                    // Safe-folder files are encrypted; the retriever reads them decrypted.
                    retriever.setDataSource(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? new EncryptedChannelSource(path) : new EncryptedStreamSource(path));
                } else {
                    retriever.setDataSource(path);
                }
                byte[] picture = retriever.getEmbeddedPicture();
                // A file with no embedded picture fails the load instead of handing Glide an empty
                // stream.
                if (picture == null) {
                    callback.onLoadFailed(new IllegalStateException("No cover in " + path));
                    return;
                }
                stream = new ByteArrayInputStream(picture);
                callback.onDataReady(stream);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            } finally {
                try {
                    // The retriever is released on every path, including after a failure callback.
                    // Errors from release are swallowed so they cannot follow a result already
                    // delivered.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public void cleanup() {
            // A byte-array stream holds no system resource, so dropping the reference is all the
            // cleanup it needs.
            stream = null;
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }
}
