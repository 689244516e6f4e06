package videomodel;

import java.util.Objects;

/**
 * Glide model for a frame of a video file, by the file's path.
 */
public class AppIconModel {
    public final String path;

    public AppIconModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppIconModel && Objects.equals(path, ((AppIconModel) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return "video:" + path;
    }
}
