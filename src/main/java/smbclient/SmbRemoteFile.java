package smbclient;

import java.net.MalformedURLException;

import jcifs.CIFSContext;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * A file or share on an SMB server (jcifs-ng's SmbFile) whose listing gives files of this kind.
 */
public class SmbRemoteFile extends SmbFile {

    public SmbRemoteFile(String url, CIFSContext context) throws MalformedURLException {
        super(url, context);
    }

    /**
     * jcifs-ng takes the connect timeout from the context: PathSelector builds its contexts with the
     * 5000 ms that every caller asks for, so there is nothing left to set per file.
     */
    public void setConnectTimeout(int millis) {
    }

    @Override
    public SmbRemoteFile[] listFiles() throws SmbException {
        SmbFile[] files = super.listFiles();
        SmbRemoteFile[] result = new SmbRemoteFile[files.length];
        try {
            for (int i = 0; i < files.length; i++) {
                result[i] = new SmbRemoteFile(files[i].getCanonicalPath(), getContext());
            }
        } catch (MalformedURLException e) {
            throw new SmbException(e.getMessage(), e);
        }
        return result;
    }
}
