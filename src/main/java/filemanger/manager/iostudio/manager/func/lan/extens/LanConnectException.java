/*
 * Thin LanNetworkException subtype whose constructor just forwards the given cause to IOException.
 */
package filemanger.manager.iostudio.manager.func.lan.extens;

import filemanger.manager.iostudio.manager.func.lan.base.LanNetworkException;

/** 远程连接异常。 */
public class LanConnectException extends LanNetworkException {
    public LanConnectException(Throwable cause) { super(cause); }
}
