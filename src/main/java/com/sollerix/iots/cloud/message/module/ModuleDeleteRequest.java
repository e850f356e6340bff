/*
 * Wraps a ModuleIdPayload in a Request tagged with class id 0x754F.
 */
package com.sollerix.iots.cloud.message.module;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Request;
import com.sollerix.iots.cloud.message.module.payload.ModuleIdPayload;

/**
 * Carries its payload under the PL key.
 */
public class ModuleDeleteRequest extends Request {

    private ModuleIdPayload payload;

    public ModuleDeleteRequest() {
        this.setClassId(0x754F);
    }

    public ModuleDeleteRequest(ModuleIdPayload payload) {
        // Runs the no-argument constructor first, so the class id is set before the payload is
        // stored.
        this();
        this.payload = payload;
    }

    @JSONField(name = "PL")
    public ModuleIdPayload getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(ModuleIdPayload payload) {
        this.payload = payload;
    }

}
