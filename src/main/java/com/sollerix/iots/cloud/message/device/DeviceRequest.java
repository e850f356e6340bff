/*
 * Request carrying a string-to-string payload under JSON key PL. With no constructor here, the
 * implicit Request constructor leaves class id 1 and name Request. The map is kept by reference.
 */
package com.sollerix.iots.cloud.message.device;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Request;

import java.util.Map;

public class DeviceRequest extends Request {

    private Map<String, String> payload;

    /**
     * @return the payload
     */
    @JSONField(name = "PL")
    public Map<String, String> getPayload() {
        return payload;
    }

    /**
     * @param payload the payload to set
     */
    @JSONField(name = "PL")
    public void setPayload(Map<String, String> payload) {
        this.payload = payload;
    }

}
