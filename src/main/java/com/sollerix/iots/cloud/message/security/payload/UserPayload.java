/*
 * Holds a user's account details as nine string properties, each kept in a private field that its
 * getter returns and its setter replaces as given, with no checks or conversion. Every field
 * starts null, so a property that is never set reads back as null. Nothing here validates or links
 * the fields, so any mix of them may be set, such as a captcha together with a phone number.
 */
package com.sollerix.iots.cloud.message.security.payload;

/**
 * A plain bean, so its keys follow the property names. createTime is filled by the cloud only.
 */
public class UserPayload {

    private String accessKey;

    private String captcha;

    private String cellPhone;

    private String displayName;

    private String email;

    private String idNumber;

    /**
     * Stored and returned exactly as set; this class neither hashes nor hides it.
     */
    private String password;

    private String userName;

    private String createTime;

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

}
