/*
 * Account and captcha calls over the same posting path as the other managers. The user operations
 * go through postRequest. The captcha overloads serialize their own request and share a private
 * copy of the post, parse and return-code check, which takes the JSON text instead of a typed
 * request. registerUser, login and setUser all parse into UserIdResponse, while logout and
 * retrievePassword read only the base Response.
 */
package com.sollerix.iots.cloud.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.sollerix.commons.exception.HFException;
import com.sollerix.commons.net.HttpProxy;
import com.sollerix.iots.cloud.config.CloudConfig;
import com.sollerix.iots.cloud.exception.HFCloudException;
import com.sollerix.iots.cloud.message.base.Response;
import com.sollerix.iots.cloud.message.security.CaptchaImageRequest;
import com.sollerix.iots.cloud.message.security.CaptchaResponse;
import com.sollerix.iots.cloud.message.security.CaptchaTextRequest;
import com.sollerix.iots.cloud.message.security.RetrievePasswordRequest;
import com.sollerix.iots.cloud.message.security.UserGetRequest;
import com.sollerix.iots.cloud.message.security.UserIdResponse;
import com.sollerix.iots.cloud.message.security.UserLoginRequest;
import com.sollerix.iots.cloud.message.security.UserLogoutRequest;
import com.sollerix.iots.cloud.message.security.UserRegisterRequest;
import com.sollerix.iots.cloud.message.security.UserResponse;
import com.sollerix.iots.cloud.message.security.UserSetRequest;

public class CloudSecurityManager extends BaseCloudManager implements ICloudSecurityManager {

    public CloudSecurityManager(CloudConfig cloudConfig) {
        super(cloudConfig);
    }

    @Override
    public CaptchaResponse getCaptcha(CaptchaTextRequest textRequest) throws HFCloudException {
        // Serializing here lets both overloads reach the one String-based method below, and the
        // resulting JSON text is exactly what gets posted.
        return getCaptcha(JSON.toJSONString(textRequest));
    }

    @Override
    public CaptchaResponse getCaptcha(CaptchaImageRequest imageRequest) throws HFCloudException {
        return getCaptcha(JSON.toJSONString(imageRequest));
    }

    /**
     * Does the same post, parse and return-code check as postRequest: a malformed reply leaves
     * this method as ERROR_CODE_JSON_SYNTAX_ERROR.
     */
    private CaptchaResponse getCaptcha(String json) throws HFCloudException {

        String responseMsg = null;
        try {
            responseMsg = HttpProxy.post(cloudConfig.cloudServiceUrl,
                    cloudConfig.defaultHttpHeader,
                    json,
                    cloudConfig.defautTimeout);
        } catch (HFException e) {
            // Unlike postRequest, this prints the transport failure's stack trace before passing
            // on only its error code.
            e.printStackTrace();
            throw new HFCloudException(e.getErrorCode());
        }
        // Parsing sits in its own try so that only a JSONException from parsing maps to
        // ERROR_CODE_JSON_SYNTAX_ERROR, while the return-code check below runs outside it.
        CaptchaResponse response;
        try {
            response = JSON.parseObject(responseMsg, CaptchaResponse.class);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HFCloudException(HFCloudException.ERROR_CODE_JSON_SYNTAX_ERROR);
        }
        // 返回码1表示操作成功
        if (response.getReturnCode() != 1) {
            throw new HFCloudException(response.getReturnCode(), response.getReason());
        } else {
            return response;
        }
    }

    @Override
    public UserIdResponse registerUser(UserRegisterRequest request) throws HFCloudException {
        return postRequest(request, UserIdResponse.class);
    }

    @Override
    public UserIdResponse login(UserLoginRequest request) throws HFCloudException {
        return postRequest(request, UserIdResponse.class);
    }

    @Override
    public Response logout(UserLogoutRequest request) throws HFCloudException {
        // Parsed into the base Response, so success is judged only by its return code.
        return postRequest(request, Response.class);
    }

    @Override
    public UserResponse getUser(UserGetRequest request) throws HFCloudException {
        return postRequest(request, UserResponse.class);
    }

    @Override
    public UserIdResponse setUser(UserSetRequest request) throws HFCloudException {
        return postRequest(request, UserIdResponse.class);
    }

    @Override
    public Response retrievePassword(RetrievePasswordRequest request) throws HFCloudException {
        return postRequest(request, Response.class);
    }

}
