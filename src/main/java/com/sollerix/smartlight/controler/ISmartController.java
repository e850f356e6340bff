/*
 * Root controller contract: reads a module's name and firmware version and renames it, with a
 * boolean result.
 */
package com.sollerix.smartlight.controler;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

public interface ISmartController {
    String getName(Module module) throws HFIotsException;

    String getFirmwareVersion(Module module) throws HFIotsException;

    boolean setName(Module module, String name) throws HFIotsException;
}
