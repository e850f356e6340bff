/*
 * Holds one module record as mutable properties that fastjson reads and writes by name. type and
 * factoryId are Integer rather than int, so a missing value stays null instead of reading as 0.
 * toString prints only the id, mac, name, version, type and factory. It leaves out the access key,
 * local key, internet address and bind time.
 */
package com.sollerix.iots.cloud.message.module.payload;

/**
 * A module as the cloud stores it. A plain bean, so its keys follow the property names.
 * Besides the cloud fields it carries type, factoryId and localKey, which the local network needs.
 */
public class ModulePayload {

    private String moduleId;

    private String mac;

    private String name;

    private String softwareVer;

    private String accessKey;

    /**
     * A dotted or other text address as the cloud sends it; nothing here parses it.
     */
    private String internetIp;

    /**
     * Kept as the text the cloud sends; nothing here parses it into a date.
     */
    private String bindTime;

    /**
     * Boxed, so a reply without this key leaves it null rather than 0.
     */
    private Integer type;

    /**
     * Boxed for the same reason as type: an absent value is null.
     */
    private Integer factoryId;

    private String localKey;

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSoftwareVer() {
        return softwareVer;
    }

    public void setSoftwareVer(String softwareVer) {
        this.softwareVer = softwareVer;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getInternetIp() {
        return internetIp;
    }

    public void setInternetIp(String internetIp) {
        this.internetIp = internetIp;
    }

    public String getBindTime() {
        return bindTime;
    }

    public void setBindTime(String bindTime) {
        this.bindTime = bindTime;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getFactoryId() {
        return factoryId;
    }

    public void setFactoryId(Integer factoryId) {
        this.factoryId = factoryId;
    }

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    @Override
    public String toString() {
        return "ModulePayload [moduleId=" + moduleId + ", mac=" + mac
                + ", name=" + name + ", softwareVer=" + softwareVer
                + ", type=" + type + ", factoryId=" + factoryId + "]";
    }

}
