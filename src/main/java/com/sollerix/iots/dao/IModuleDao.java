/*
 * Declares local storage of modules: save, delete and lookup by MAC, user id, gateway or cloud
 * module id.
 */
package com.sollerix.iots.dao;

import com.sollerix.iots.info.Module;

import java.util.List;

public interface IModuleDao {
	boolean saveModule(Module module);
	List<Module> saveModules(List<Module> modules);
	
	boolean deleteModule(String mac);
	
	/**
	 * 根据用户id删除本地的模块
	 * @param userId
	 * @return -1 表示有异常，>0表示删除成功的个数
	 */
	int deleteModules(String userId);

	/**
	 * 清除所有的模块，注意，这不会删除云端的
	 * @return -1 表示有异常，>0表示删除成功的个数
	 */
	int clearAllModules();
	
	/**
	 * ModuleDao returns null when no row matches or on a database error.
	 */
	Module getModule(String mac);

	/**
	 * 获取数据顺序：先获取MID非空的，再获取MID为空的
	 */
	List<Module> getAllModules();
	
	List<Module> getBindedModulesByUserId(String userId);

	List<Module> getUnbindedModulesByUserId(String userId);

	List<Module> getModulesByUserId(String userId);
	
	int deleteModulesByGateway(String gateway);
	
	List<Module> getModulesByGateway(String gateway);

	Module getModuleByModuleId(String moduleId);
}
