/*
 * Base light contract: fetches a full ModuleState snapshot, switches the module on or off, and
 * reports whether it is on.
 */
package com.sollerix.smartlight.controler;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

public interface IModuleController extends ISmartController {

	ModuleState getState(Module module) throws HFIotsException;

	boolean open(Module module) throws HFIotsException;

	boolean close(Module module) throws HFIotsException;

	boolean isOpen(Module module) throws HFIotsException;

}
