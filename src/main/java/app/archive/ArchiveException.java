/*
 * Abstract IOException subtype, so existing IOException handlers also catch archive failures.
 */
package app.archive;

import java.io.IOException;

public abstract class ArchiveException extends IOException {
    public ArchiveException(){
        super();
    }

    public ArchiveException(String message){
        super(message);
    }
}
