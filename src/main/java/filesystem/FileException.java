/*
 * Wraps any cause as an IOException, so file system calls declare one checked type.
 */
package filesystem;

import java.io.IOException;

public class FileException extends IOException {

    public FileException(Throwable cause) {

        super(cause);
    }
}
