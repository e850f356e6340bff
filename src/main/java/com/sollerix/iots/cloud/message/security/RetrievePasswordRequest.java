/*
 * Wraps a RetrievePasswordPayload in a Request tagged with class id 0x280B.
 */
package com.sollerix.iots.cloud.message.security;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Request;
import com.sollerix.iots.cloud.message.security.payload.RetrievePasswordPayload;

/**
 * Carries its payload under the PL key.
 */
public class RetrievePasswordRequest extends Request {

    private RetrievePasswordPayload payload;

    public RetrievePasswordRequest() {
        this.setClassId(0x280B);
    }

    public RetrievePasswordRequest(RetrievePasswordPayload payload) {
        // Runs the no-argument constructor first, so the class id is set before the payload is
        // stored.
        this();
        this.payload = payload;
    }

    @JSONField(name = "PL")
    public RetrievePasswordPayload getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(RetrievePasswordPayload payload) {
        this.payload = payload;
    }

}
