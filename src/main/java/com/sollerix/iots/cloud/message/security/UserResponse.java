/*
 * Reads a reply whose PL object becomes a UserPayload; the payload is null when the key is absent.
 */
package com.sollerix.iots.cloud.message.security;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Response;
import com.sollerix.iots.cloud.message.security.payload.UserPayload;

/**
 * Fastjson parses the PL key straight into the payload type.
 */
public class UserResponse extends Response {

    private UserPayload payload;

    @JSONField(name = "PL")
    public UserPayload getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(UserPayload payload) {
        this.payload = payload;
    }

}
