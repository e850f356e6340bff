/*
 * Mutable, serializable group of modules with a string id and name; members are added in place and
 * can be checked by MAC.
 */
package com.sollerix.smartlight.controler;

import android.text.TextUtils;

import com.sollerix.iots.info.Module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModuleGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Default id, so a new group has this id until setId is called.
	 */
	public final static String EMPTY_ID = "0000";

	private String id = EMPTY_ID;

	private String name;

	/**
	 * Null until the first add, so callers of getModules must expect null.
	 */
	private List<Module> modules;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live list, not a copy, or null when nothing was added.
	 */
	public List<Module> getModules() {
		return modules;
	}

	/**
	 * Null input is ignored; synchronized so concurrent adds do not both create the list.
	 */
	public synchronized void addModules(List<Module> modules) {
		if (modules != null) {
			if (this.modules == null) {
				this.modules = new ArrayList<Module>();
			}
			this.modules.addAll(modules);
		}
	}

	public synchronized void addModule(Module module) {
		if (modules == null) {
			modules = new ArrayList<Module>();
		}
		modules.add(module);
	}

	@Override
	public String toString() {
		return "ModuleGroup [id=" + id + ", name=" + name + ", modules="
				+ modules + "]";
	}

	/**
	 * Matches MAC case-insensitively; a null or empty mac, or no members, returns false.
	 */
	public boolean constainsModule(String mac) {
		boolean ret = false;
		if (!TextUtils.isEmpty(mac) && modules != null) {
			for (Module module : modules) {
				if (module.getMac().equalsIgnoreCase(mac)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

}
