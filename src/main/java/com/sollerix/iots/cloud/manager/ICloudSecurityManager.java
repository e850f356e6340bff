package com.sollerix.iots.cloud.manager;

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

/**
 * Account and captcha operations. The two getCaptcha overloads differ only in request type and
 * both return CaptchaResponse. In CloudSecurityManager, a reply code other than 1 raises
 * HFCloudException with the server's code and reason. A transport failure keeps only its error
 * code, and a malformed reply becomes ERROR_CODE_JSON_SYNTAX_ERROR.
 */
public interface ICloudSecurityManager {


    /**
     * 根据注册信息获取随机验证码
     * @param textRequest 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    CaptchaResponse getCaptcha(CaptchaTextRequest textRequest) throws HFCloudException;

    /**
     * 获取随机验证码图片
     * @param imageRequest 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    CaptchaResponse getCaptcha(CaptchaImageRequest imageRequest) throws HFCloudException;


    /**
     * 注册用户
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    UserIdResponse registerUser(UserRegisterRequest request) throws HFCloudException;
    /**
     * 用户登入
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    UserIdResponse login(UserLoginRequest request) throws HFCloudException;
    /**
     * 用户检索
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    UserResponse getUser(UserGetRequest request) throws HFCloudException;
    /**
     * 用户登出
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    Response logout(UserLogoutRequest request) throws HFCloudException;
    /**
     * 找回密码
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    Response retrievePassword(RetrievePasswordRequest request) throws HFCloudException;


    /**
     * 用户更新
     * @param request 请求参数封装类
     * @return 返回值
     * @throws HFCloudException APP端的异常或者服务端的返回异常
     */
    UserIdResponse setUser(UserSetRequest request) throws HFCloudException;
}
