/*
 * Common base for the LAN error types, so one catch handles all of them.
 */
package filemanger.manager.iostudio.manager.func.lan.base;

import java.io.IOException;

/** 网络异常（连通性、认证等） */
public class LanNetworkException extends IOException {
    public LanNetworkException(Throwable cause) {
        super(cause);
    }
}
