/*
 * Carries only a wrapped cause; callers distinguish it from other LanNetworkException kinds by its
 * class.
 */
package filemanger.manager.iostudio.manager.func.lan.extens;

import filemanger.manager.iostudio.manager.func.lan.base.LanNetworkException;

/** 认证失败 */
public class LanAuthException extends LanNetworkException {
    public LanAuthException(Throwable cause) { super(cause); }
}
