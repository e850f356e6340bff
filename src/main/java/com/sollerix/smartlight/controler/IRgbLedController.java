/*
 * RGB control: sets an RGB level and an RGB value, each blocking or async with an optional
 * callback, and reads both back.
 */
package com.sollerix.smartlight.controler;

import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

public interface IRgbLedController extends IModuleController {

	boolean setRGBLevel(Module module, int rgbLevel) throws HFIotsException;

	void setRGBLevelAsync(Module module, int rgbLevel) throws HFIotsException;

	void setRGBLevelAsync(Module module, int rgbLevel,
			AsyncMessageCallback callback) throws HFIotsException;

	int getRGBLevel(Module module) throws HFIotsException;

	boolean setRGB(Module module, int rgb) throws HFIotsException;

	void setRGBAsync(Module module, int rgb) throws HFIotsException;

	void setRGBAsync(Module module, int rgb, AsyncMessageCallback callback)
			throws HFIotsException;

	int getRGB(Module module) throws HFIotsException;

	/**
	 * Mode can only be set, blocking; there is no async form or getter.
	 */
	boolean setRGBMode(Module module, int rgbMode) throws HFIotsException;
}
