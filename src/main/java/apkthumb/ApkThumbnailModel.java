package apkthumb;

import java.util.Objects;

/**
 * Glide model for the icon inside an APK file, by the file's path.
 */
public class ApkThumbnailModel {
    public final String path;

    public ApkThumbnailModel(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApkThumbnailModel && Objects.equals(path, ((ApkThumbnailModel) o).path);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return "apk:" + path;
    }
}
