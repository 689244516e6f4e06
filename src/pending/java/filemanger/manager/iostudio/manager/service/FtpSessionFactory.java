package filemanger.manager.iostudio.manager.service;

import app.fileexplore.UserFileSystemView;

import kl.j_2;
import kl.u_2;

class FtpSessionFactory implements kl.i_2 {
    @Override
    public j_2 a(u_2 user) {
        return new UserFileSystemView(user);
    }
}
