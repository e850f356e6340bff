/*
 * Holds one login as plain strings: the app's access key, the user name and password, the device's
 * mac and a client name. There is no toString override, so printing one shows only the class name
 * and hash, never the password.
 */
package com.sollerix.iots.cloud.message.security.payload;

/**
 * A plain bean, so its keys follow the property names.
 */
public class UserLoginPayload {

    private String accessKey;

    private String userName;

    private String password;

    /**
     * Plain text as given; nothing here checks its format.
     */
    private String mac;

    private String clientName;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

}
