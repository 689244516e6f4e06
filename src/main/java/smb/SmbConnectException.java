package smb;

import filesystem.FileException;

/**
 * The SMB server could not be reached or the connection failed.
 */
public class SmbConnectException extends FileException {
    public SmbConnectException(Throwable cause) {
        super(cause);
    }
}
