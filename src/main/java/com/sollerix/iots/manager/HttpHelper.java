/*
 * Posts a request body to HFConfigration.cloudServiceUrl with an empty map and the default
 * timeout, and returns the response text. An HFException is rewrapped: a malformed URL becomes
 * ERR_HTTP_SEND_CMD, and any other failure becomes ERR_HTTP_RECV_CMD.
 */
package com.sollerix.iots.manager;

import com.sollerix.commons.exception.HFException;
import com.sollerix.commons.net.HttpProxy;
import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.exception.HFIotsException;

import java.util.Collections;

final class HttpHelper {

    /**
     * 设备Http请求
     */
    public static String reqByHttpPost(String req) throws HFIotsException {
        try {
            return HttpProxy.post(HFConfigration.cloudServiceUrl,
                    Collections.<String, String> emptyMap(), req, HFConfigration.defautTimeout);
        } catch (HFException e) {
            if (e.getErrorCode() == HFException.ERROR_CODE_MALFORMED_URL) {
                throw new HFIotsException(HFIotsException.ERR_HTTP_SEND_CMD, e.getMessage());
            } else {
                throw new HFIotsException(HFIotsException.ERR_HTTP_RECV_CMD, e.getMessage());
            }
        }
    }

}
