/*
 * Gives 7-Zip-JBinding a password while an archive is being opened, and logs the totals and
 * progress it reports under the tag "ArchiveOpen_".
 */
package archive;

import android.util.Log;

import net.sf.sevenzipjbinding.IArchiveOpenCallback;
import net.sf.sevenzipjbinding.ICryptoGetTextPassword;

public class OpenCallback implements IArchiveOpenCallback, ICryptoGetTextPassword {
    private String password;
    private final String tag;

    public OpenCallback(String password) {
        this.tag = "ArchiveOpen_";
        this.password = password;
    }

    @Override // net.sf.sevenzipjbinding.IArchiveOpenCallback
    public void setCompleted(Long count, Long size) {
        Log.d(this.tag, "completed    total count: " + count + "    size: " + size);
    }

    @Override // net.sf.sevenzipjbinding.IArchiveOpenCallback
    public void setTotal(Long count, Long size) {
        Log.d(this.tag, "total count: " + count + "    size: " + size);
    }

    @Override // net.sf.sevenzipjbinding.ICryptoGetTextPassword
    public String cryptoGetTextPassword() {
        return this.password;
    }
}
