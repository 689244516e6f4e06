/*
 * Represents a cloud entry with no local path and no description that reports itself as hidden and
 * as a file, not a folder.
 */
package app.billing.config;

import app.cloud.CloudFile;

public class DefaultPurchaseConfig extends CloudFile {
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
    public boolean isFolder() {
        return false;
    }
}
