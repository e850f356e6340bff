/*
 * Reads a reply whose PL object becomes a CaptchaPayload; the payload is null when the key is
 * absent.
 */
package com.sollerix.iots.cloud.message.security;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Response;
import com.sollerix.iots.cloud.message.security.payload.CaptchaPayload;

/**
 * Fastjson parses the PL key straight into the payload type.
 */
public class CaptchaResponse extends Response {

    private CaptchaPayload payload;

    @JSONField(name = "PL")
    public CaptchaPayload getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(CaptchaPayload payload) {
        this.payload = payload;
    }

}
