package com.sollerix.smartlight.dao;

import com.sollerix.smartlight.dto.ModuleSetting;

/**
 * Module setting dao
 * 
 */
public interface IModuleSettingDao {
    /**
     * Save module setting
     * 
     * @param setting
     *            The module setting
     * @return Return true if store successfully
     */
    boolean saveModuleSetting(ModuleSetting setting);

    /**
     * Get module setting by mac address and property name
     * 
     * @param macAddress
     *            The mac address
     * @param property
     *            Property name
     * @return Return module setting if query successfully, or null otherwise
     */
    ModuleSetting getModuleSetting(String macAddress, String property);

    /**
     * Remove module setting
     * 
     * @param setting
     *            The module setting
     * @return Return true if remove successfully
     */
    boolean removeModuleSetting(ModuleSetting setting);
}
