/*
 * Request identified only by a fixed class id; its name stays Request.
 */
package com.sollerix.iots.cloud.message.security;

import com.sollerix.iots.cloud.message.base.Request;

public class UserLogoutRequest extends Request {
    public UserLogoutRequest() {
        this.setClassId(0x2715);
    }
}
