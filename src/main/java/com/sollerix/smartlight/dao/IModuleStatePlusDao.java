package com.sollerix.smartlight.dao;

import com.sollerix.smartlight.dto.ModuleStatePlus;

/**
 * Module plus state dao
 * 
 */
public interface IModuleStatePlusDao {
    /**
     * Save module plus state
     * 
     * @param state
     *            The module plus state
     * @return Return true if store successfully
     */
    boolean saveModuleStatePlus(ModuleStatePlus state);

    /**
     * Get module plus state by mac address and produced in inTime
     * 
     * @param mac
     *            Module mac address
     * @param inTime
     *            The time range, the latest inTime milliseconds
     * @return Return the latest module plus state if exists, or return null if
     *         not exists
     */
    ModuleStatePlus getModuleStatePlus(String mac, long inTime);

}
