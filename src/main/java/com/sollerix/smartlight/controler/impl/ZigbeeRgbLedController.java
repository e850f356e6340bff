/*
 * Controls RGB lights on top of the base Zigbee controller. Reads come from the decoded
 * ModuleState returned by getState. Writes encode a color or a level into a gateway attribute
 * payload. Each setter has a blocking form, which returns the gateway's boolean result, and an
 * async form taking a callback, and both forms build the same bytes.
 */
package com.sollerix.smartlight.controler.impl;

import com.sollerix.commons.utils.ByteTool;
import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.cmd.AsyncMessageCallback;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IRgbLedController;
import com.sollerix.smartlight.controler.ModuleState;

public class ZigbeeRgbLedController extends ZigbeeModuleController implements IRgbLedController {

	public ZigbeeRgbLedController(Module gateway) {
		super(gateway);
	}

	@Override
	public int getRGB(Module module) throws HFIotsException {
		ModuleState state = getState(module);

		// getState may return null, which is read here as 0.
		return state != null ? state.getRGB() : 0;
	}

	@Override
	public boolean setRGB(Module module, int rgb) throws HFIotsException {
		// The color is sent as x/y chromaticity coordinates, not as red, green and blue bytes.
		short[] xy = Transformer.rgb2Yxy(rgb);
		
		byte[] colorArray = new byte[4];
		byte[] xArray = ByteTool.Int2Byte(xy[0]);
		byte[] yArray = ByteTool.Int2Byte(xy[1]);
		// Only the first two bytes of each Int2Byte result are kept. This gives a four-byte
		// payload of x then y, the same order in which parseColor reads them back.
		System.arraycopy(xArray, 0, colorArray, 0, 2);
		System.arraycopy(yArray, 0, colorArray, 2, 2);

		return gatewatController.setAttribute(module.getNetworkAddress(), ZigbeeGatewayController.ATTRIBUTE_COLOR_XY,
				colorArray, false);
	}

	@Override
	public void setRGBAsync(Module module, int rgb,
			AsyncMessageCallback asyncMessageCallback) throws HFIotsException {
		short[] xy = Transformer.rgb2Yxy(rgb);
		
		byte[] colorArray = new byte[4];
		byte[] xArray = ByteTool.Int2Byte(xy[0]);
		byte[] yArray = ByteTool.Int2Byte(xy[1]);
		System.arraycopy(xArray, 0, colorArray, 0, 2);
		System.arraycopy(yArray, 0, colorArray, 2, 2);

		gatewatController.setAttributeAsync(module.getNetworkAddress(), ZigbeeGatewayController.ATTRIBUTE_COLOR_XY,
				colorArray, false, asyncMessageCallback);
	}

	@Override
	public void setRGBAsync(Module module, int rgb) throws HFIotsException {
		// Passes a null callback through this class's three-argument overload.
		this.setRGBAsync(module, rgb, null);
	}

	@Override
	public int getRGBLevel(Module module) throws HFIotsException {
		ModuleState state = getState(module);

		// As in getRGB, a null state is read as 0.
		return state != null ? state.getRGBLevel() : 0;
	}

	@Override
	public boolean setRGBLevel(Module module, int percent) throws HFIotsException {
		percent = Transformer.edgeInt(percent, 0, 100);
		// Percent maps onto 0..0xFE with truncation: 50 gives (int)(50*254/100f) = 127, and 100
		// gives 254. parseColorLevel rounds on the way back, so 127 reads as 50.
		int value = (int) (percent * 0xFE / 100f);

		return gatewatController.setAttribute(module.getNetworkAddress(), ZigbeeGatewayController.ATTRIBUTE_COLOR_LEVEL,
				new byte[] { (byte) value }, false);
	}

	@Override
	public void setRGBLevelAsync(Module module, int percent,
			AsyncMessageCallback asyncMessageCallback) throws HFIotsException {
		percent = Transformer.edgeInt(percent, 0, 100);
		// Uses the same scaling as setRGBLevel, so both paths send identical bytes for a given
		// percent.
		int value = (int) (percent * 0xFE / 100f);

		gatewatController.setAttributeAsync(module.getNetworkAddress(), ZigbeeGatewayController.ATTRIBUTE_COLOR_LEVEL,
				new byte[] { (byte) value }, false, asyncMessageCallback);
	}

	@Override
	public void setRGBLevelAsync(Module module, int percent) throws HFIotsException {
		// Passes a null callback through this class's three-argument overload.
		this.setRGBLevelAsync(module, percent, null);
	}

	@Override
	public boolean setRGBMode(Module module, int mode) throws HFIotsException {
		return false;
	}

}
