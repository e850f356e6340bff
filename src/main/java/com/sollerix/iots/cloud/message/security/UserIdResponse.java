/*
 * Reads a reply whose PL object becomes a UserIdPayload; the payload is null when the key is
 * absent.
 */
package com.sollerix.iots.cloud.message.security;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Response;
import com.sollerix.iots.cloud.message.security.payload.UserIdPayload;

/**
 * Fastjson parses the PL key straight into the payload type.
 */
public class UserIdResponse extends Response {

    private UserIdPayload payload;

    @JSONField(name = "PL")
    public UserIdPayload getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(UserIdPayload payload) {
        this.payload = payload;
    }

}
