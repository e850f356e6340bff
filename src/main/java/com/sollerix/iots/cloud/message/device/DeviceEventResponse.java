package com.sollerix.iots.cloud.message.device;

/**
 * Carries the same MAC-to-string map under the PL key as DeviceResponse.
 */
public class DeviceEventResponse extends DeviceResponse {
}
