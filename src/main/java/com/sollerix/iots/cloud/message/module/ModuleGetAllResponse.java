/*
 * Reads a reply whose payload is a list of ModulePayload objects; the list stays null when the
 * reply has no PL key.
 */
package com.sollerix.iots.cloud.message.module;

import com.alibaba.fastjson.annotation.JSONField;
import com.sollerix.iots.cloud.message.base.Response;
import com.sollerix.iots.cloud.message.module.payload.ModulePayload;

import java.util.List;

/**
 * Fastjson parses the PL key straight into the payload type.
 */
public class ModuleGetAllResponse extends Response {

    /**
     * Only as many entries as the PL array holds; an empty array gives an empty list, not null.
     */
    private List<ModulePayload> payload;

    @JSONField(name = "PL")
    public List<ModulePayload> getPayload() {
        return payload;
    }

    @JSONField(name = "PL")
    public void setPayload(List<ModulePayload> payload) {
        this.payload = payload;
    }

}
