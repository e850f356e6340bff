/*
 * A DeviceRequest whose constructor always sets the class id to 0x4E2B, so callers never set it.
 */
package com.sollerix.iots.cloud.message.device;

public class DeviceSetRequest extends DeviceRequest {

    public DeviceSetRequest() {
        this.setClassId(0x4E2B);
    }
}
