/*
 * The reply side of the cloud messages. The constructor marks every Response with class id 2 and
 * the name Response. Fastjson maps the return code and reason to the short RC and RS keys through
 * the annotations on both getter and setter.
 */
package com.sollerix.iots.cloud.message.base;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Adds the return code (RC, 1 = success) and the reason of a failure (RS) to the base message keys.
 */
public class Response extends Message {

    /**
     * Stays 0 until parsed, so a reply without an RC key does not read as a success.
     */
    private int returnCode;

    private String reason;

    public Response() {
        this.setClassId(2);
        this.setName("Response");
    }

    @JSONField(name = "RC")
    public int getReturnCode() {
        return returnCode;
    }

    @JSONField(name = "RC")
    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    @JSONField(name = "RS")
    public String getReason() {
        return reason;
    }

    @JSONField(name = "RS")
    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "Response [returnCode=" + returnCode + ", reason=" + reason
                + ", toString()=" + super.toString() + "]";
    }

}
