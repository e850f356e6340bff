/*
 * Applies the brightness pattern to colour temperature, with a blocking setter, async setters and
 * a getter; because it extends IBrightnessController, implementations also handle brightness and
 * on/off state.
 */
package com.sollerix.smartlight.controler;

import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

public interface ICtLedController extends IBrightnessController {


	
	boolean setColorTemperature(Module module, int colorTemperature)
			throws HFIotsException;

	void setColorTemperatureAsync(Module module, int colorTemperature)
			throws HFIotsException;

	void setColorTemperatureAsync(Module module, int colorTemperature,
			AsyncMessageCallback callback) throws HFIotsException;

	int getColorTemperature(Module module)
			throws HFIotsException;
	


}
