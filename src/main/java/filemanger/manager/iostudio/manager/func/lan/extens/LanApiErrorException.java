/*
 * Wraps a cause as a LanNetworkException subtype, so handlers can tell this case apart by class.
 */
package filemanger.manager.iostudio.manager.func.lan.extens;

import filemanger.manager.iostudio.manager.func.lan.base.LanNetworkException;

/** 服务端返回 API 错误 */
public class LanApiErrorException extends LanNetworkException {
    public LanApiErrorException(Throwable cause) { super(cause); }
}
