/*
 * Request with only a fixed class id; its name stays Request.
 */
package com.sollerix.iots.cloud.message.module;

import com.sollerix.iots.cloud.message.base.Request;

public class ModuleGetAllRequest extends Request {
    public ModuleGetAllRequest() {
        this.setClassId(0x7563);
    }
}
