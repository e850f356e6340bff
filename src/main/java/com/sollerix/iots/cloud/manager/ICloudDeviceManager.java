package com.sollerix.iots.cloud.manager;

import com.sollerix.iots.cloud.exception.HFCloudException;
import com.sollerix.iots.cloud.message.device.DeviceEventRequest;
import com.sollerix.iots.cloud.message.device.DeviceEventResponse;
import com.sollerix.iots.cloud.message.device.DeviceGetRequest;
import com.sollerix.iots.cloud.message.device.DeviceResponse;
import com.sollerix.iots.cloud.message.device.DeviceSetRequest;

/**
 * Device operations against the cloud. In CloudDeviceManager, a reply code other than 1 raises
 * HFCloudException with the server's code and reason. A transport failure raises one with only its
 * error code.
 */
public interface ICloudDeviceManager {

    /**
     * 从云服务端获取设备的实时数据，具体请参考IOT云开放平台的相关文档
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    DeviceEventResponse getEvent(DeviceEventRequest request) throws HFCloudException;

    /**
     * 获取设备的详细信息，具体请参考IOT云开放平台的相关文档
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    DeviceResponse getDevice(DeviceGetRequest request) throws HFCloudException;

    /**
     *
     设置设备信息，具体请参考IOT云开放平台的相关文档
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    DeviceResponse setDevice(DeviceSetRequest request) throws HFCloudException;
}
