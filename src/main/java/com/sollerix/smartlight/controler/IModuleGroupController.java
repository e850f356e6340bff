/*
 * Manages groups of modules by string id: listing, fetching one or several, reading members,
 * renaming, saving a whole ModuleGroup, deleting one or all, and setting a group attribute.
 */
package com.sollerix.smartlight.controler;

import com.sollerix.iots.exception.HFIotsException;
import com.sollerix.iots.info.Module;

import java.util.List;

public interface IModuleGroupController {

	List<ModuleGroup> getAllModuleGroups() throws HFIotsException;

	boolean deleteAllModuleGroups() throws HFIotsException;

	ModuleGroup getModuleGroup(String id) throws HFIotsException;

	List<ModuleGroup> getModuleGroups(List<String> ids) throws HFIotsException;
	
	List<Module> getGroupMembers(String id) throws HFIotsException;

	boolean setModuleGroupName(String id, String name) throws HFIotsException;

	/**
	 * Takes a whole ModuleGroup, which carries its id, name and member list.
	 */
	boolean setModuleGroup(ModuleGroup group) throws HFIotsException;

	boolean deleteModuleGroup(String id) throws HFIotsException;

	/**
	 * Key and value are raw byte arrays, set on the group with the given id.
	 */
	boolean setModuleGroupAttribute(String groupId, byte[] attributeKey,
			byte[] attributeValue) throws HFIotsException;

}
