package loader;

import java.util.Objects;

/**
 * Glide model for a file kept encrypted in the safe folder, by its path; AudioFetchLoaderFactory
 * hands Glide the decrypted bytes.
 */
public class AudioFetchModel {
    public final String path;

    public AudioFetchModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioFetchModel && Objects.equals(path, ((AudioFetchModel) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return "safe:" + path;
    }
}
