/*
 * Extends the module controller contract with reading and setting a module's brightness, in
 * blocking and asynchronous forms, the latter optionally reporting through an
 * AsyncMessageCallback; each call may throw HFIotsException.
 */
package com.sollerix.smartlight.controler;

import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

public interface IBrightnessController extends IModuleController {

	boolean setBrightness(Module module, int brightness)
			throws HFIotsException;

	void setBrightnessAsync(Module module, int brightness)
			throws HFIotsException;

	void setBrightnessAsync(Module module, int brightness,
			AsyncMessageCallback callback) throws HFIotsException;

	int getBrightness(Module module) throws HFIotsException;

}
