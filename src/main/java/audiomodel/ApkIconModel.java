package audiomodel;

import java.util.Objects;

/**
 * Glide model for the cover picture embedded in an audio file, by the file's path.
 */
public class ApkIconModel {
    public final String path;

    public ApkIconModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApkIconModel && Objects.equals(path, ((ApkIconModel) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return "audio:" + path;
    }
}
