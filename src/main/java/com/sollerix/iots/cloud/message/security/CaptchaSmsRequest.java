/*
 * Captcha text request built from an sms value. The value is kept in a field and also put in a new
 * payload map under key sms.
 */
package com.sollerix.iots.cloud.message.security;

import java.util.HashMap;
import java.util.Map;

public class CaptchaSmsRequest extends CaptchaTextRequest {

    private String sms;

    public String getSms() {
        return sms;
    }

    public CaptchaSmsRequest(String sms) {
        super();
        this.sms = sms;
        Map<String, String> payload = new HashMap<String, String>();
        payload.put("sms", sms);
        this.setPayload(payload);
    }

}
