/*
 * Checked IOException subtype that carries only a message and adds no fields or behaviour of its
 * own.
 */
package filemanger.manager.iostudio.manager.func.zip;

import java.io.IOException;

public class ZipSecurityException extends IOException {

    public ZipSecurityException(String message) {
        super(message);
    }

}
