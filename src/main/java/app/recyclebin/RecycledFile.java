/*
 * Mutable holder that pairs a file's path inside the recycle bin with its original path; both stay
 * null until set.
 */
package app.recyclebin;

public class RecycledFile {
    private String originalPath;
    private String recyclePath;

    public String getRecyclePath() {
        return recyclePath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setRecyclePath(String recyclePath) {
        this.recyclePath = recyclePath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }
}
