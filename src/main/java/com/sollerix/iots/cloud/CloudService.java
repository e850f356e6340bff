/*
 * Keeps one shared CloudConfig on a single instance and builds a new manager on every get, from
 * the config held at that moment. setConfig and the getters are synchronized, so a config set on
 * one thread is seen by managers built on another. A get before any setConfig builds its manager
 * on a null config.
 */
package com.sollerix.iots.cloud;

import com.sollerix.iots.cloud.config.CloudConfig;
import com.sollerix.iots.cloud.manager.CloudDeviceManager;
import com.sollerix.iots.cloud.manager.CloudModuleManager;
import com.sollerix.iots.cloud.manager.CloudSecurityManager;
import com.sollerix.iots.cloud.manager.ICloudDeviceManager;
import com.sollerix.iots.cloud.manager.ICloudModuleManager;
import com.sollerix.iots.cloud.manager.ICloudSecurityManager;

/**
 * 设备云服务，提供设备、模块和用户安全三个管理器。
 * Each manager is built on the config current at the time of the get.
 */
public class CloudService {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final CloudService INSTANCE = new CloudService();

    private CloudConfig cloudConfig;

    private CloudService() {
    }

    public static CloudService getInstance() {
        return INSTANCE;
    }

    public synchronized void setConfig(CloudConfig cloudConfig) {
        this.cloudConfig = cloudConfig;
    }

    public synchronized ICloudDeviceManager getCloudDeviceManager() {
        return new CloudDeviceManager(cloudConfig);
    }

    public synchronized ICloudModuleManager getCloudModuleManager() {
        return new CloudModuleManager(cloudConfig);
    }

    public synchronized ICloudSecurityManager getCloudSecurityManager() {
        return new CloudSecurityManager(cloudConfig);
    }

}
