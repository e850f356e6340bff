/*
 * Holds a single module id string. The empty constructor lets fastjson build the object before
 * setting the field, and the other fills it directly.
 */
package com.sollerix.iots.cloud.message.module.payload;

/**
 * Names one module by its cloud id: {"moduleId": ...}.
 */
public class ModuleIdPayload {

    private String moduleId;

    public ModuleIdPayload() {
    }

    public ModuleIdPayload(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

}
