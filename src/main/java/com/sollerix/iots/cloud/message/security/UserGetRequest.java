/*
 * Request identified only by a fixed class id; its name stays Request.
 */
package com.sollerix.iots.cloud.message.security;

import com.sollerix.iots.cloud.message.base.Request;

public class UserGetRequest extends Request {

    public UserGetRequest() {
        this.setClassId(0x27f7);
    }
}
