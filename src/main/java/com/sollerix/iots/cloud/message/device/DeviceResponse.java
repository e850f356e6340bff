/*
 * Response subtype adding a string-to-string payload under JSON key PL. The setter stores the
 * caller's map by reference, so later changes to that map show through.
 */
package com.sollerix.iots.cloud.message.device;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Response;

import java.util.Map;

public class DeviceResponse extends Response {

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
