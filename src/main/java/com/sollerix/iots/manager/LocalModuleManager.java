package com.sollerix.iots.manager;

import com.sollerix.iots.HFConfigration;
import com.sollerix.iots.dao.impl.ModuleDao;
import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

/**
 * 本地模块管理
 */
public class LocalModuleManager {

	/**
	 * Stores a module just set up by smart link as a local module. Its key stays as it is, because
	 * every packet from the module is decoded with the default key.
	 */
	public static void configNewModule(Module module) throws HFIotsException {
		new ModuleDao(HFConfigration.appContex).saveModule(module);
	}
}
