package clouddrive;

import app.cloud.CloudFile;

/** A Google Drive file or folder as GoogleDriveHelper lists it. */
public class DriveFile extends CloudFile {
}
