/*
 * Response carrying a ModulePayload under JSON key PL. No constructor here changes the class id or
 * name, so both are whatever Response sets.
 */
package com.sollerix.iots.cloud.message.module;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Response;
import com.sollerix.iots.cloud.message.module.payload.ModulePayload;

public class ModuleInfoResponse extends Response {

    private ModulePayload payload;

    /**
     * @return the payload
     */
    @JSONField(name = "PL")
    public ModulePayload getPayload() {
        return payload;
    }

    /**
     * @param payload the payload to set
     */
    @JSONField(name = "PL")
    public void setPayload(ModulePayload payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        // Prints the payload's own toString first, then the superclass string; a null payload
        // prints as null.
        return "ModuleInfoResponse [payload=" + payload + ", "
                + super.toString() + "]";
    }

}
