/*
 * Wraps a UserLoginPayload in a Request tagged with class id 0x2711. There is no payload
 * constructor, so setPayload fills it; fastjson by default leaves a null payload out.
 */
package com.sollerix.iots.cloud.message.security;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Request;
import com.sollerix.iots.cloud.message.security.payload.UserLoginPayload;

/**
 * Carries its payload under the PL key.
 */
public class UserLoginRequest extends Request {

    private UserLoginPayload payload;

    public UserLoginRequest() {
        this.setClassId(0x2711);
    }

    @JSONField(name = "PL")
    public UserLoginPayload getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(UserLoginPayload payload) {
        this.payload = payload;
    }

}
