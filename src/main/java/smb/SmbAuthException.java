package smb;

import filesystem.FileException;

/**
 * The server rejected the login (user name or password).
 */
public class SmbAuthException extends FileException {
    public SmbAuthException(Throwable cause) {
        super(cause);
    }
}
