/*
 * Request with no fields, identified only by a fixed class id.
 */
package com.sollerix.iots.cloud.message.security;

import com.sollerix.iots.cloud.message.base.Request;

public class CaptchaImageRequest extends Request {
    public CaptchaImageRequest() {
        this.setClassId(0x2743);
    }
}
