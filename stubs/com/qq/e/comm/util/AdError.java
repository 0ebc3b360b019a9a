// Stand-in for the Tencent ad SDK (com.qq.e): the error a banner reports when it has no ad.
package com.qq.e.comm.util;

/**
 * Unlike the Tencent SDK's AdError, this one has no getErrorCode or getErrorMsg.
 */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
