/*
 * Captcha text request built from an email address. The address is kept in a field and also put in
 * a new payload map under key email.
 */
package com.sollerix.iots.cloud.message.security;

import java.util.HashMap;
import java.util.Map;

public class CaptchaEmailRequest extends CaptchaTextRequest {

    private String email;

    public String getEmail() {
        return email;
    }

    public CaptchaEmailRequest(String email) {
        super();
        this.email = email;
        Map<String, String> payload = new HashMap<String, String>();
        payload.put("email", email);
        this.setPayload(payload);
    }

}
