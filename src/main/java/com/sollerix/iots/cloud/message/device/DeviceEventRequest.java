/*
 * A DeviceRequest whose constructor always sets the class id to 0x4E3F, so callers never set it.
 */
package com.sollerix.iots.cloud.message.device;

public class DeviceEventRequest extends DeviceRequest {

    public DeviceEventRequest() {
        this.setClassId(0x4E3F);
    }
}
