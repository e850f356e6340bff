/*
 * Holds the settings that every cloud manager reads on each post: the service URL, a timeout in
 * milliseconds that defaults to 5000, and a header map sent with every request. The constructors
 * only fill these public fields, so any field a constructor leaves out keeps its default, and
 * callers may still change the fields afterwards.
 */
package com.sollerix.iots.cloud.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备云接口的相关配置，云服务地址，请求超时时间等
 *
 */
public class CloudConfig implements Cloneable {
    /**
     * 接口服务的URL，HTTP协议
     */
    public String cloudServiceUrl;

    /**
     * 通信请求超时时间，毫秒
     */
    public int defautTimeout = 5000;
    /**
     * 全局HTTP请求的头部
     */
    public Map<String, String> defaultHttpHeader = new HashMap<String, String>();

    /**
     * Object.clone copies fields shallowly, so the clone shares this instance's header map, and a
     * header added through one is seen by both.
     */
    @Override
    public CloudConfig clone() {
        CloudConfig cloudConfig = null;
        try {
            cloudConfig = (CloudConfig) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return cloudConfig;
    }

    /**
     * 按接口URL构造，不设超时时间(TimeOut)
     * @param cloudServiceUrl 云接口服务地址
     */
    public CloudConfig(String cloudServiceUrl) {
        this.cloudServiceUrl = cloudServiceUrl;
    }
    /**
     * 按接口URL和超时时间构造
     * @param cloudServiceUrl 云接口服务地址
     * @param defautTimeout 超时时间，毫秒
     */
    public CloudConfig(String cloudServiceUrl, int defautTimeout) {
        this.cloudServiceUrl = cloudServiceUrl;
        this.defautTimeout = defautTimeout;
    }

    /**
     * 按接口URL和超时时间、统一的HTTP Header构造
     * @param cloudServiceUrl 云接口服务地址
     * @param defaultHttpHeader HTTP Header
     * @param defautTimeout 超时时间，毫秒
     */
    public CloudConfig(String cloudServiceUrl, Map<String, String> defaultHttpHeader, int defautTimeout) {
        this.cloudServiceUrl = cloudServiceUrl;
        // The caller's map is stored itself rather than copied, so later changes to it show up in
        // requests.
        this.defaultHttpHeader = defaultHttpHeader;
        this.defautTimeout = defautTimeout;
    }
}
