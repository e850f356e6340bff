package com.sollerix.iots.cloud.message.security;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Request;
import com.sollerix.iots.cloud.message.security.payload.UserPayload;

/**
 * Carries a UserPayload under the PL key. Its subclasses set the class id.
 */
public class UserRequest extends Request {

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
