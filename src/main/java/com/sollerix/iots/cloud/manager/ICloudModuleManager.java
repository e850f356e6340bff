package com.sollerix.iots.cloud.manager;

import com.sollerix.iots.cloud.exception.HFCloudException;
import com.sollerix.iots.cloud.message.base.Response;
import com.sollerix.iots.cloud.message.module.ModuleDeleteRequest;
import com.sollerix.iots.cloud.message.module.ModuleGetAllRequest;
import com.sollerix.iots.cloud.message.module.ModuleGetAllResponse;
import com.sollerix.iots.cloud.message.module.ModuleGetRequest;
import com.sollerix.iots.cloud.message.module.ModuleInfoResponse;
import com.sollerix.iots.cloud.message.module.ModuleSetRequest;

/**
 * Module add, change, read and delete operations. setModule both adds and modifies. In
 * CloudModuleManager, setModule and getModule return ModuleInfoResponse, and deleteModule returns
 * only the base Response. A reply code other than 1 becomes HFCloudException.
 */
public interface ICloudModuleManager {

    /**
     * 删除对应设备信息 ，具体请参考IOT云开放平台的相关文档
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    Response deleteModule(ModuleDeleteRequest request) throws HFCloudException;

    /**
     * 获取对应设备信息 ，具体请参考IOT云开放平台的相关文档
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    ModuleInfoResponse getModule(ModuleGetRequest request) throws HFCloudException;

    /**
     * 获取所有的设备
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    ModuleGetAllResponse getAllModule(ModuleGetAllRequest request) throws HFCloudException;

    /**
     * 添加或修改设备信息 ，具体请参考IOT云开放平台的相关文档
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    ModuleInfoResponse setModule(ModuleSetRequest request) throws HFCloudException;


}
