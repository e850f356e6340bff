/*
 * Adds color temperature to the RGB light controller. RGB color and color level come from
 * ZigbeeRgbLedController. Setting and reading color temperature and brightness are forwarded to a
 * ZigbeeCtLedController built from the same gateway module. Each two-argument async method passes
 * a null callback through this class's own three-argument version.
 */
package com.sollerix.smartlight.controler.impl;

import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IRgbCtLedController;

public class ZigbeeRgbCtLedController extends ZigbeeRgbLedController implements
		IRgbCtLedController {

	/**
	 * Created once in the constructor from the same gateway module that the inherited controller
	 * received.
	 */
	private ZigbeeCtLedController ctLedController;

	public ZigbeeRgbCtLedController(Module gateway) {
		super(gateway);

		ctLedController = new ZigbeeCtLedController(gateway);
	}

	@Override
	public boolean setColorTemperature(Module module, int colorTemperature) throws HFIotsException {
		return ctLedController.setColorTemperature(module, colorTemperature);
	}

	@Override
	public void setColorTemperatureAsync(Module module, int colorTemperature,
			AsyncMessageCallback asyncMessageCallback) throws HFIotsException {
		ctLedController.setColorTemperatureAsync(module, colorTemperature, asyncMessageCallback);
	}

	@Override
	public void setColorTemperatureAsync(Module module, int colorTemperature)
			throws HFIotsException {
		// Goes through this class's overload, so an override of the three-argument version also
		// covers this call.
		this.setColorTemperatureAsync(module, colorTemperature, null);
	}

	@Override
	public int getColorTemperature(Module module) throws HFIotsException {
		return ctLedController.getColorTemperature(module);
	}

	@Override
	public boolean setBrightness(Module module, int brightness) throws HFIotsException {
		// Brightness goes to the CT controller rather than to the inherited state parsing.
		return ctLedController.setBrightness(module, brightness);
	}

	@Override
	public void setBrightnessAsync(Module module, int brightness,
			AsyncMessageCallback asyncMessageCallback) throws HFIotsException {
		ctLedController.setBrightnessAsync(module, brightness, asyncMessageCallback);
	}

	@Override
	public void setBrightnessAsync(Module module, int brightness)
			throws HFIotsException {
		// Passes a null callback through this class's three-argument overload.
		this.setBrightnessAsync(module, brightness, null);
	}

	@Override
	public int getBrightness(Module module) throws HFIotsException {
		return ctLedController.getBrightness(module);
	}

}
