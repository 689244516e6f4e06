/*
 * Subtype of LanNetworkException that only wraps a cause, letting callers catch it by type.
 */
package filemanger.manager.iostudio.manager.func.lan.extens;

import filemanger.manager.iostudio.manager.func.lan.base.LanNetworkException;

/** 权限不足 */
public class LanAccessDeniedException extends LanNetworkException {
    public LanAccessDeniedException(Throwable cause) { super(cause); }
}
