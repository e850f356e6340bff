/*
 * Wraps a full ModulePayload in a Request tagged with class id 0x753B.
 */
package com.sollerix.iots.cloud.message.module;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Request;
import com.sollerix.iots.cloud.message.module.payload.ModulePayload;

/**
 * Carries its payload under the PL key.
 */
public class ModuleSetRequest extends Request {

    private ModulePayload payload;

    public ModuleSetRequest() {
        this.setClassId(0x753B);
    }

    public ModuleSetRequest(ModulePayload payload) {
        // Runs the no-argument constructor first, so the class id is set before the payload is
        // stored.
        this();
        this.payload = payload;
    }

    @JSONField(name = "PL")
    public ModulePayload getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(ModulePayload payload) {
        this.payload = payload;
    }

}
