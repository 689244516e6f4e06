/*
 * Lets Glide load safe-folder files. The factory's loader accepts any AudioFetchModel that has a
 * path and uses the model itself as the cache key. Its Fetcher opens the file with
 * EncryptedFileOpener and passes the decrypted stream on. The Fetcher keeps that stream so cleanup
 * can close it after Glide has decoded it.
 */
package loader;

import androidx.annotation.NonNull;

import app.media.EncryptedFile;
import app.media.EncryptedFileOpener;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a safe-folder file through its keyset and gives Glide the decrypted stream.
 */
public class AudioFetchLoaderFactory implements ModelLoaderFactory<AudioFetchModel, InputStream> {

    @NonNull
    @Override
    public ModelLoader<AudioFetchModel, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new ModelLoader<AudioFetchModel, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(@NonNull AudioFetchModel model, int width, int height,
                                                       @NonNull Options options) {
                // ObjectKey relies on the model's equals and hashCode, so two models with the same
                // path share one cache entry; width, height and options do not enter the key.
                return new LoadData<>(new ObjectKey(model), new Fetcher(model.path));
            }

            @Override
            public boolean handles(@NonNull AudioFetchModel model) {
                // With a null path this loader declines the model, and Glide tries its other
                // loaders.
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
            try {
                EncryptedFile file = EncryptedFileOpener.INSTANCE.openEncryptedFile(new File(path));
                // A null file is reported as an IOException naming the path, so Glide never
                // receives a null stream.
                if (file == null) {
                    callback.onLoadFailed(new IOException("Cannot open " + path));
                    return;
                }
                stream = file.openStream();
                callback.onDataReady(stream);
            } catch (Exception e) {
                // Any exception, including one thrown by openStream, goes to the callback, so
                // loadData never throws into Glide.
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
            try {
                if (stream != null) stream.close();
            } catch (IOException ignored) {
            }
            // The field is cleared even when close fails, so a second cleanup does nothing.
            stream = null;
        }

        /**
         * All the work happens synchronously inside loadData, so there is nothing in flight to
         * stop.
         */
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
            // LOCAL tells Glide the bytes came from the device and not from the network.
            return DataSource.LOCAL;
        }
    }
}
