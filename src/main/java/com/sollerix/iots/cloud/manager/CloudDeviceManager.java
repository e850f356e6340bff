/*
 * Device operations as thin wrappers over postRequest: each names the reply class to parse into
 * and inherits the posting, return-code check and error mapping. All three post to the same
 * configured URL, so the serialized request alone tells the operations apart.
 */
package com.sollerix.iots.cloud.manager;

import com.sollerix.iots.cloud.config.CloudConfig;
import com.sollerix.iots.cloud.exception.HFCloudException;
import com.sollerix.iots.cloud.message.device.DeviceEventRequest;
import com.sollerix.iots.cloud.message.device.DeviceEventResponse;
import com.sollerix.iots.cloud.message.device.DeviceGetRequest;
import com.sollerix.iots.cloud.message.device.DeviceResponse;
import com.sollerix.iots.cloud.message.device.DeviceSetRequest;

public class CloudDeviceManager extends BaseCloudManager implements ICloudDeviceManager {


    public CloudDeviceManager(CloudConfig cloudConfig) {
        super(cloudConfig);
    }

    @Override
    public DeviceEventResponse getEvent(DeviceEventRequest request) throws HFCloudException {
        return postRequest(request, DeviceEventResponse.class);
    }

    @Override
    public DeviceResponse getDevice(DeviceGetRequest request) throws HFCloudException {
        // getDevice and setDevice both parse their replies into DeviceResponse.
        return postRequest(request, DeviceResponse.class);
    }

    @Override
    public DeviceResponse setDevice(DeviceSetRequest request) throws HFCloudException {
        return postRequest(request, DeviceResponse.class);
    }
}
