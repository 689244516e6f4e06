/*
 * FileSystemFactory that gives each FTP user its own UserFileSystemView; FtpService installs it on
 * API levels 23 to 29.
 */
package filemanger.manager.iostudio.manager.service;

import app.fileexplore.UserFileSystemView;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.User;

class FtpSessionFactory implements FileSystemFactory {
    @Override
    public FileSystemView createFileSystemView(User user) {
        return new UserFileSystemView(user);
    }
}
