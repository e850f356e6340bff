/*
 * Declares the cloud operations the SDK offers, grouped into user account, key-value store and
 * module calls. Most take a token string, and every method except syncCloudModules reports failure
 * as HFIotsException. The captcha calls return a Captcha whose image can be decoded locally.
 * syncCloudModules reports through an OnSyncCloudModulesListener instead of a return value or a
 * checked exception.
 */
package com.sollerix.iots.manager;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.KeyValueInfo;
import com.sollerix.iots.info.MessageReceiver;
import com.sollerix.iots.info.Module;
import com.sollerix.iots.info.User;
import com.sollerix.iots.info.captcha.Captcha;

import java.util.List;

public interface IRemoteManager {

    // ---------------------------- Area of User ----------------------------

    public Captcha captchaText(MessageReceiver messageReceiver)
            throws HFIotsException;
    
    public Captcha captchaImage()
    		throws HFIotsException;

    public String registerUser(User user, String captchaToken)
            throws HFIotsException;

    public void retrievePassword(MessageReceiver messageReceiver)
            throws HFIotsException;

    public String login(String username, String password)
            throws HFIotsException;

    public void logout(String token) throws HFIotsException;

    public User getUser(String token) throws HFIotsException;

    public void setUser(String token, User user) throws HFIotsException;

    public void changePassword(String token, String oldPassword,
                               String newPassword) throws HFIotsException;

    public void unregisterUser(String token) throws HFIotsException;

    // ---------------------------- Area of KeyValue ----------------------------
    public KeyValueInfo getKeyvalueInfo(String token, String key)
            throws HFIotsException;

    public void setKeyValueInfo(String token, KeyValueInfo keyValueInfo)
            throws HFIotsException;

    public void deleteKeyValueInfo(String token, String key)
            throws HFIotsException;

    // ---------------------------- Area of Module ----------------------------
    public Module getModule(String token, String moduleId)
            throws HFIotsException;

    public Module setModule(String token, Module module)
            throws HFIotsException;

    public void deleteModule(String token, String moduleId)
            throws HFIotsException;

    public List<Module> getAllModule(String token) throws HFIotsException;

    /**
     * HeartBeat's call on RemoteManager passes a null listener, so null must be accepted there.
     */
    public void syncCloudModules(OnSyncCloudModulesListener listener);
}
