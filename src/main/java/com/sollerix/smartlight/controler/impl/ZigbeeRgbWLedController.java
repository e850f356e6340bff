/*
 * Extends the RGB controller with brightness. Setting and reading brightness are forwarded to a
 * ZigbeeBrightnessController created from the same gateway module. Color and color level stay with
 * the inherited RGB code.
 */
package com.sollerix.smartlight.controler.impl;

import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IRgbWLedController;

public class ZigbeeRgbWLedController extends ZigbeeRgbLedController implements IRgbWLedController {

	/**
	 * Created once in the constructor and used for every brightness call.
	 */
	private ZigbeeBrightnessController brightnessController;

	public ZigbeeRgbWLedController(Module gateway) {
		super(gateway);

		brightnessController = new ZigbeeBrightnessController(gateway);
	}

	@Override
	public boolean setBrightness(Module module, int percent) throws HFIotsException {
		return brightnessController.setBrightness(module, percent);
	}

	@Override
	public void setBrightnessAsync(Module module, int percent,
			AsyncMessageCallback asyncMessageCallback) throws HFIotsException {
		brightnessController.setBrightnessAsync(module, percent, asyncMessageCallback);
	}

	@Override
	public void setBrightnessAsync(Module module, int percent)
			throws HFIotsException {
		// Routes through this class's three-argument overload with a null callback.
		this.setBrightnessAsync(module, percent, null);
	}

	@Override
	public int getBrightness(Module module) throws HFIotsException {
		return brightnessController.getBrightness(module);
	}

}
