/*
 * Sends one request to the cloud service and turns the reply into a typed result. The request is
 * serialized to JSON and posted to the configured URL with the configured headers and timeout. The
 * reply text is parsed into the caller's Response subclass and returned only when its return code
 * is 1. Every failure surfaces as HFCloudException.
 */
package com.sollerix.iots.cloud.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.sollerix.commons.exception.HFException;
import com.sollerix.commons.net.HttpProxy;
import com.sollerix.iots.cloud.config.CloudConfig;
import com.sollerix.iots.cloud.exception.HFCloudException;
import com.sollerix.iots.cloud.message.base.Request;
import com.sollerix.iots.cloud.message.base.Response;

class BaseCloudManager {

    /**
     * Read on every call, so changes to this config object affect later requests from this
     * manager.
     */
    CloudConfig cloudConfig;

    public BaseCloudManager(CloudConfig cloudConfig) {
        this.cloudConfig = cloudConfig;
    }

    /**
     * 向服务端发送Http Post请求
     * @param request 请求参数实体类,需是JSONObject Object (POJO)
     * @param responseClazz 指定的服务端的返回值实体类, 需是JSONObject Object，且必须继承自Response类
     * @param <T> 服务端返回值实体类, 需是JSONObject Object，且必须继承自Response类
     * @return 服务端的返回值实体类
     * @throws HFCloudException
     */
    <T extends Response> T postRequest(Request request,
                                                Class<T> responseClazz)
            throws HFCloudException {

        String responseMsg = null;
        try {
            responseMsg = HttpProxy.post(cloudConfig.cloudServiceUrl,
                    cloudConfig.defaultHttpHeader,
                    JSON.toJSONString(request),
                    cloudConfig.defautTimeout);
        } catch (HFException e) {
            // Only the transport failure's error code is carried over; its message and cause are
            // not passed on.
            throw new HFCloudException(e.getErrorCode());
        }

        try {
            T response = JSON.parseObject(responseMsg, responseClazz);
            // 返回码1表示操作成功
            if (response.getReturnCode() != 1) {
                // For example, a reply with return code -103 raises HFCloudException with code
                // -103 and the server's reason.
                throw new HFCloudException(response.getReturnCode(), response.getReason());
            } else {
                return response;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HFCloudException(HFCloudException.ERROR_CODE_JSON_SYNTAX_ERROR);
        }
    }

}
