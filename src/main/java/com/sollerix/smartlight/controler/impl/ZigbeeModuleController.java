/*
 * Translates a generic light API into gateway attribute writes and state reads for Zigbee lights.
 * Every operation goes through one ZigbeeGatewayController created from the gateway module. Writes
 * (on/off, name) send an attribute payload addressed by network address. Reads fetch the module by
 * MAC and decode its integer state array, whose length decides which fields are present. getState
 * returns an offline state when the gateway has no module for that MAC, and null when the module's
 * state array is missing or empty.
 */
package com.sollerix.smartlight.controler.impl;

import android.graphics.Color;
import android.text.TextUtils;

import com.sollerix.commons.utils.Transformer;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;
import com.sollerix.smartlight.controler.IModuleController;
import com.sollerix.smartlight.controler.ModuleState;

public class ZigbeeModuleController extends BaseController implements
		IModuleController {

	/**
	 * Subclasses send their own color and level attributes through this same gateway controller.
	 */
	protected ZigbeeGatewayController gatewatController;

	public ZigbeeModuleController(Module gateway) {
		super();

		gatewatController = new ZigbeeGatewayController(gateway);
	}

	@Override
	public boolean open(Module module) throws HFIotsException {
		return switchOn(module, true);
	}

	@Override
	public boolean close(Module module) throws HFIotsException {
		return switchOn(module, false);
	}

	@Override
	public boolean isOpen(Module module) throws HFIotsException {
		// getState can return null when the gateway's module has no state array, so null counts as
		// closed.
		ModuleState state = getState(module);
		return state != null && state.isOpen();
	}

	@Override
	public ModuleState getState(Module module) throws HFIotsException {
		// Looks the module up again on the gateway by MAC, so the state reflects the gateway's
		// copy rather than the caller's Module object.
		Module _module = gatewatController.getModule(module.getMac());

		return _module != null ? parseState(_module) : ModuleState.newOfflineInstance(module.getMac());
	}

	private boolean switchOn(Module module, boolean on) throws HFIotsException {
		// The payload is a single byte: 0x01 for on and 0x00 for off.
		return gatewatController.setAttribute(module.getNetworkAddress(),
				ZigbeeGatewayController.ATTRIBUTE_SWITCH_ONOFF, new byte[] { (byte) (!on ? 0x00 : 0x01) }, false);
	}

	private int parseColorTemperature(Module module, int[] stateArray) {
		int colorTemperature = 0;

		if (stateArray != null) {
			if (stateArray.length == ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_CT) {
				// The value is read big-endian from two ints, so bytes 0x01 and 0x2C give 0x012C.
				// The RGB_CT layout keeps it at indices 7 and 8 instead of 2 and 3.
				colorTemperature = (stateArray[2] << 8) | stateArray[3];
			} else if (stateArray.length == ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGB_CT) {
				colorTemperature = (stateArray[7] << 8) | stateArray[8];
			}
			// Scaling runs even when the length matched neither layout, so an unknown layout
			// scales a raw 0.
			colorTemperature = Transformer
					.scale0xFEFFto100(colorTemperature);
		}
		
		return colorTemperature;
	}

	private int parseColor(Module module, int[] stateArray) {
		int color = 0;

		if (stateArray != null
				&& (stateArray.length == ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGB
						|| stateArray.length == ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGBW
						|| stateArray.length == ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGB_CT)) {
			// x and y are big-endian pairs at indices 2–3 and 4–5 in all three color layouts. The
			// short casts keep the low 16 bits for Yxy2Rgb.
			int x = (stateArray[2] << 8) | stateArray[3];
			int y = (stateArray[4] << 8) | stateArray[5];
			double[] rgb = Transformer.Yxy2Rgb((short) x, (short) y);

			// Each component from Yxy2Rgb is multiplied by 0xFF and truncated before being packed
			// into an Android color int.
			color = Color.rgb((int) (rgb[0] * 0xFF), (int) (rgb[1] * 0xFF),
					(int) (rgb[2] * 0xFF));
		}
		
		return color;
	}

	private int parseColorLevel(Module module, int[] stateArray) {
		if (stateArray != null
				&& (stateArray.length == ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGB
						|| stateArray.length == ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGBW
						|| stateArray.length == ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGB_CT)) {
			int level = stateArray[1];
			
			// Color level uses 0xFE as full scale, so a level of 127 gives round(127*100/254) =
			// 50.
			int percent = Math.round(level * 100f / 0xFE);
			
			return percent;
		}
		return 0;
	}

	private int parseBrightness(Module module, int[] stateArray) {
		if (stateArray != null) {
			int brightness = 0;
			
			// The type selects which index holds brightness, and the length check guards against a
			// short array. An unmatched type or a too-short array leaves brightness at 0.
			if (module.getType() == 0x30004 && stateArray.length >= ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_LEVEL) {
				brightness = stateArray[1];
			} else if (module.getType() == 0x30002
					&& stateArray.length >= ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_CT) {
				brightness = stateArray[1];
			} else if (module.getType() == 0x30008
					&& stateArray.length >= ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGB) {
				// brightness stays 0 for this type
			} else if (module.getType() == 0x30010
					&& stateArray.length >= ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGBW) {
				brightness = stateArray[6];
			} else if (module.getType() == 0x30020
					&& stateArray.length >= ZigbeeGatewayController.ZIGBEE_DEVICE_STATES_LENGTH_RGB_CT) {
				brightness = stateArray[6];
			}
			
			// Brightness uses 0xFF as full scale, unlike color level: 128 gives round(12800/255) =
			// round(50.2) = 50.
			int percent = Math.round(brightness * 100f / 0xFF);
			
			return percent;
		}
		return 0;
	}

	public ModuleState parseState(Module moduleWithStateArrayInfo) {
		int[] stateArray = moduleWithStateArrayInfo.getStateArray();
		ModuleState state = null;
		
		// A missing or empty array yields null rather than an offline state, so callers of
		// getState must handle null.
		if (stateArray != null && stateArray.length > 0) {
			state = ModuleState.newOnlineInstance(moduleWithStateArrayInfo.getMac());
			
			state.setOnline(moduleWithStateArrayInfo.getOnline());
			
			// Index 0 is the on/off flag, and any nonzero value counts as open.
			state.setOpen(stateArray[0] == 0 ? false : true);
			state.setBrightness(parseBrightness(moduleWithStateArrayInfo, stateArray));
			state.setRGB(parseColor(moduleWithStateArrayInfo, stateArray));
			state.setRGBLevel(parseColorLevel(moduleWithStateArrayInfo, stateArray));
			state.setColorTemperature(parseColorTemperature(moduleWithStateArrayInfo, stateArray));

			moduleWithStateArrayInfo.setNetworkAddress(moduleWithStateArrayInfo
					.getNetworkAddress());
		}
		
		return state;
	}

	@Override
	public String getFirmwareVersion(Module module) throws HFIotsException {
		// Addresses the gateway by network address here, whereas getName and getState look modules
		// up by MAC.
		return gatewatController.getModuleFirmwareVersion(module
				.getNetworkAddress());
	}

	@Override
	public String getName(Module module) throws HFIotsException {
		Module _module = gatewatController.getModule(module.getMac());
		return _module != null ? _module.getName() : null;
	}

	@Override
	public boolean setName(Module module, String name) throws HFIotsException {
		// The module is checked before the name, so a bad module throws even when the name is
		// empty.
		if (module == null || TextUtils.isEmpty(module.getNetworkAddress())) {
			throw new IllegalArgumentException("module is null or network address is empty");
		}
		
		boolean result = false;
		
		// A null or empty name sends nothing and returns false.
		if (!TextUtils.isEmpty(name)) {
			result = gatewatController.setAttribute(module.getNetworkAddress(), (byte) 0x05, 
					Utils.getNameBytesIn16Length(name), false);
		}
		
		return result;
	}

}
