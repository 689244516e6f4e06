/*
 * Binder that hands out the FtpService it was built with, through getService.
 */
package app.fileexplore;

import android.os.Binder;

import filemanger.manager.iostudio.manager.service.FtpService;

public class FtpBinder extends Binder {
    private final FtpService service;

    public FtpBinder(FtpService service) {
        this.service = service;
    }

    public FtpService getService() {
        return service;
    }
}
