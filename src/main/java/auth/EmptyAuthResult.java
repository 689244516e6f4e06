/*
 * Placeholder cloud entry with no path or description text, always reported as hidden and pinned
 * and never as a folder.
 */
package auth;

import app.cloud.CloudFile;

public final class EmptyAuthResult extends CloudFile {
    @Override
    public String getLocalPath() {
        return "";
    }

    @Override
    public String getDescriptionText() {
        return "";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isPinned() {
        return true;
    }

    @Override
    public boolean isFolder() {
        return false;
    }
}
