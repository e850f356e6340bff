/*
 * Sends a string-to-string map as its payload under class id 0x2739. Each map entry becomes one
 * JSON key inside PL. There is no payload constructor, so setPayload fills it.
 */
package com.sollerix.iots.cloud.message.security;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Request;

import java.util.Map;

/**
 * Carries its payload under the PL key.
 */
public class CaptchaTextRequest extends Request {

    private Map<String, String> payload;

    public CaptchaTextRequest() {
        this.setClassId(0x2739);
    }

    @JSONField(name = "PL")
    public Map<String, String> getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(Map<String, String> payload) {
        this.payload = payload;
    }

}
