/*
 * Provider subclasses fill in the abstract operations, which work on the provider's file ids, and
 * callers get an instance through the static create methods or the shared Factory; both return
 * null when the account type is not one of the three known constants. Several concrete methods
 * only forward to others: delete to deleteFile, copyFile to updateMetadata, upload to uploadFile,
 * signOut to revokeAccess, and handleError through onError to handleException. The base defaults
 * offer no share link, report authorization as done at once, and print errors. The account is
 * fixed when the object is built.
 */
package app.cloud;

import android.accounts.Account;
import android.app.Activity;

import androidx.arch.core.util.Function;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import app.billing.config.DropBoxDriveHelper;
import auth.OneDriveHelper;
import clouddrive.GoogleDriveHelper;

/**
 * A signed-in cloud drive account (Google Drive, OneDrive, Dropbox): listing, reading, writing
 * and removing its files by id. The factory picks the provider from the account type.
 */
public abstract class CloudStorage {

    public enum Provider {GOOGLE_DRIVE, ONE_DRIVE, DROPBOX}

    /**
     * Factory compares these with account.type for exact equality; any other type string gives a
     * null storage.
     */
    public static final String TYPE_GOOGLE = "com.google";
    public static final String TYPE_ONE_DRIVE = "com.one.drive";
    public static final String TYPE_DROPBOX = "com.dropbox";

    /**
     * The Factory holds no state, so this one shared instance serves every caller.
     */
    public static final Factory factory = new Factory();

    protected final Account account;

    public CloudStorage(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }

    public static Factory getFactory() {
        return factory;
    }

    /**
     * Callers must handle a null result for an unknown or missing account type.
     */
    public static CloudStorage create(Account account) {
        return factory.create(account);
    }

    public static CloudStorage createStorage(Account account) {
        return factory.create(account);
    }

    /** Builds the storage of an account by its type; null for an unknown type. */
    public static class Factory {
        public CloudStorage create(Account account) {
            // This check must come before the switch, because a switch on a null String throws
            // NullPointerException.
            if (account == null || account.type == null) {
                return null;
            }
            switch (account.type) {
                case TYPE_GOOGLE:
                    return new GoogleDriveHelper(account);
                case TYPE_ONE_DRIVE:
                    return new OneDriveHelper(account);
                case TYPE_DROPBOX:
                    return new DropBoxDriveHelper(account);
                default:
                    return null;
            }
        }

        /**
         * These aliases all call create, so the same null rules apply to each.
         */
        public CloudStorage forAccount(Account account) {
            return create(account);
        }

        public CloudStorage get(Account account) {
            return create(account);
        }

        public CloudStorage createStorage(Account account) {
            return create(account);
        }

        public CloudStorage invoke(Account account) {
            return create(account);
        }
    }

    /** Transfer progress: bytes moved so far, or a fraction done. */
    public abstract static class ProgressListener {
        public void onBytes(long bytes) {
        }

        public void onPercent(double fraction) {
        }
    }

    public abstract List<CloudFile> listRootFiles() throws IOException;

    public abstract List<CloudFile> listFiles(String parentId) throws IOException;

    public abstract CloudFile getFile(String fileId) throws IOException;

    public abstract InputStream openStream(String id) throws IOException;

    public abstract InputStream openExportStream(String id, String mimeType) throws IOException;

    public abstract InputStream openThumbnailStream(String id, String range) throws IOException;

    public abstract void downloadFile(String id, OutputStream outputStream, ProgressListener listener)
            throws IOException;

    public abstract void exportFile(String id, String mimeType, OutputStream outputStream,
                                    ProgressListener listener) throws IOException;

    public abstract boolean createFile(String id, String name, InputStream inputStream, String mimeType,
                                       String parentId, ProgressListener listener) throws IOException;

    /**
     * When autoRename is false, no renaming on a name clash is asked of the provider; upload below
     * always passes false.
     */
    public abstract String uploadFile(String name, long size, InputStream inputStream, String mimeType,
                                      String parentId, ProgressListener listener, boolean autoRename)
            throws IOException;

    public abstract String createFolder(String dirName, String parentId) throws IOException;

    public abstract void writeContent(String id, String fileName) throws IOException;

    /** Copies the file, under this name, into that folder. */
    public abstract void updateMetadata(String id, String name, String dirId) throws IOException;

    public abstract void deleteFile(String id) throws IOException;

    public abstract int getRevision(String folderId) throws IOException;

    public void delete(String id) throws IOException {
        deleteFile(id);
    }

    public void copyFile(String id, String name, String parentId) throws IOException {
        updateMetadata(id, name, parentId);
    }

    /**
     * Convenience form of uploadFile with autoRename fixed to false.
     */
    public String upload(String name, long size, InputStream inputStream, String mimeType, String parentId,
                         ProgressListener listener) throws IOException {
        return uploadFile(name, size, inputStream, mimeType, parentId, listener, false);
    }

    /** A shareable link of the file; null where the provider has none. */
    public String getFileLink(CloudFile file) throws IOException {
        // Subclasses that can make links override this; the base returns null, and supportsSharing
        // stays false unless it is overridden too.
        return null;
    }

    public boolean supportsSharing() {
        return false;
    }

    /** Providers that sign in through their own screen do it here; the others are ready. */
    public void requestAuthorization(Activity activity, Function<Boolean, kotlin.Unit> then) {
        // With no sign-in screen the callback runs synchronously, at once, with true; a null
        // callback is skipped.
        if (then != null) {
            then.apply(true);
        }
    }

    /** Removes this app's access to the account. */
    public void revokeAccess(FragmentActivity activity, Account account) throws IOException {
    }

    /**
     * The base revokeAccess does nothing, so signOut does nothing either unless a provider
     * overrides revokeAccess.
     */
    public void signOut(FragmentActivity activity, Account account) throws IOException {
        revokeAccess(activity, account);
    }

    /** A failed call: providers react (sign the account out when its token is gone). */
    public void handleException(Exception exception) {
        exception.printStackTrace();
    }

    /**
     * Both aliases end in handleException, so overriding it covers all three entry points, while
     * overriding onError stops onError and handleError from reaching handleException.
     */
    public void onError(Exception exception) {
        handleException(exception);
    }

    public void handleError(Exception exception) {
        onError(exception);
    }
}
