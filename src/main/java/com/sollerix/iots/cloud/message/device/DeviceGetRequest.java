/*
 * A DeviceRequest whose constructor always sets the class id to 0x4E35, so callers never set it.
 */
package com.sollerix.iots.cloud.message.device;

public class DeviceGetRequest extends DeviceRequest {

    public DeviceGetRequest() {
        this.setClassId(0x4E35);
    }
}
