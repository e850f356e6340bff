/*
 * Holds the app's access key and one destination. As a plain bean, fastjson writes accessKey, sms
 * and email under those names and by default omits any that is null.
 */
package com.sollerix.iots.cloud.message.security.payload;

/**
 * Either sms or email names where the cloud sends the password.
 */
public class RetrievePasswordPayload {

    private String accessKey;

    private String sms;

    private String email;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
