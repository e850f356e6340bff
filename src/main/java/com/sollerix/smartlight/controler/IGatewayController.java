/*
 * Contract for a gateway that admits new modules to its network, lists or looks up known modules,
 * and removes them, failing with HFIotsException.
 */
package com.sollerix.smartlight.controler;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

import java.util.List;

public interface IGatewayController {
	/**
	 * Two profile codes, 0 and 1.
	 */
	final public static int ZIGBEE_HOME_AUTOMATION = 0x00;
	final public static int ZIGBEE_LIGHT_LINK = 0x01;

	boolean permitJoin(Object... args) throws HFIotsException;

	List<Module> getAllModules() throws HFIotsException;

	Module getModule(String moduleMac) throws HFIotsException;

	/**
	 * Removal is keyed by network address, while lookup takes a MAC.
	 */
	boolean deleteModule(String networkAddress) throws HFIotsException;

}
